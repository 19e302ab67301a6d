/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each status change is also persisted in SharedPreferences, so other
 * components can query it through the static read helpers. onStartCommand handles CANCEL at once
 * on the calling thread by setting a flag and cancelling the active loader and builder, while
 * LOAD, EXPAND and SAVE wait in the queue for onHandleIntent. The latest loaded or expanded
 * playlist is held in a static field shared across service instances. EXPAND and SAVE work from
 * that field, so a successful LOAD or a setCurrentPlaylist call must come first.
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

public class Audio550057_PlaylistManager extends IntentService {
    
    /**
     * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.dj.soda.populer.Audio550057.PlaylistManager.";
    }
    
    // intent extras use their own prefix, without the activity name
    private static final String EXTRA_PREFIX = "com.dj.soda.populer.PlaylistManager.";
    
    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.dj.soda.populer.Audio550057.PlaylistManager";
    
    /**
     * Replaced by each load and each save, and read by the cancel paths on the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true only by CANCEL and never reset in this class, so it affects later intents
     * handled by the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio550057_PlaylistManager() {
        super("Audio550057_PlaylistManager");
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler below broadcasts through it; these broadcasts stay
        // within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {            
        // A loader is not cancelled while the status is SAVING, so a save in progress can finish;
        // a builder that is running or pending is always cancelled.
        if (status!=PlaylistStatus.SAVING && 
                loader!=null && 
               (loader.isLoading() || loader.isSaving())) {
            loader.action = Playlist.PlaylistLoader.Action.CANCEL;
        }
        
        if (expander!=null  &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // CANCEL is acted on here because in onHandleIntent it would only be reached after the
        // queued work ahead of it; it is still passed to super and then ignored there.
        if (intent!=null) {
            String action = intent.getAction();
            
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                
                if (loader!=null) {
                    loader.action = Playlist.PlaylistLoader.Action.CANCEL;
                }
                
                if (expander!=null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            String action = intent.getAction();
            
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String file = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
                // The age limit defaults to one day when the extra is missing, while
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                long ttl = intent.getLongExtra(EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS", 24*60*60*1000/*1 day in msecs*/);
                
                if (file!=null && !"".equals(file)) {
                    
                    Playlist result = loadPlaylist(file, ttl);
                    
                    // Cancellation by the service flag, the loader or the builder turns the
                    // outcome into CANCELLED_LOADING, whatever the result.
                    if (!cancelled && (loader==null || !loader.isCancelled()) &&
                                      (expander==null || !expander.isCancelled())) {
                        
                        // The not-loaded broadcast carries the status left by loadPlaylist, such
                        // as STALE or NOT_FOUND, so receivers can tell why.
                        if (result==null) {
                            Intent local = new Intent();
                            local.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);                    
                            local.putExtra(EXTRA_PREFIX+"extra.STATUS", status.name());
                            local.putExtra(EXTRA_PREFIX+"extra.FILENAME", file);
                            broadcastManager.sendBroadcast(local);
                        } else {                            
                            if (result != null) {                            
                                Intent local = new Intent();
                                local.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                                local.addCategory(Intent.CATEGORY_DEFAULT);                    
                                // The shared playlist is replaced only on a successful load.
                                currentPlaylist = result;
                                local.putExtra(EXTRA_PREFIX+"extra.FILENAME", file);
                                local.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(local);                        
                            }                            
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    
                } else {                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once so a concurrent setCurrentPlaylist cannot change
                // the playlist in the middle of this run.
                Playlist playlist = currentPlaylist;
                
                if (playlist!=null) {
                    String playlistId = playlist.id;
                    
                    // These extras must name string-array resources, and the four arrays give the
                    // track fields passed to setTracks.
                    int fileResId = intent.getIntExtra(EXTRA_PREFIX+"extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra(EXTRA_PREFIX+"extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra(EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
                    
                    // A null filename passes the empty-string test, but savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    boolean save = !"".equals(file) &&
                                    intent.getBooleanExtra(EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist!=null) {                    
                        Resources r = getResources();
                        if (r!=null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                                    
                            if (expander != null) {
                                String[] files = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descs = r.getStringArray(descResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                                            
                                // The builder copies the source playlist's metadata so that only
                                // the track list differs in the result.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.version = playlist.version;
                                builder.ownerClassName = playlist.ownerClassName;
                                builder.source = playlist.source;
                                builder.type = playlist.type;
                                builder.flags = playlist.flags;
                                result = builder.setTracks(files, titles, descs, trackTypes).build();
                            }                    
                        }
                    }
                    
                    // With no builder or a null result, this ends in ERROR_EXPANDING; only a
                    // cancelled builder gives CANCELLED_EXPANDING.
                    if (expander==null || !expander.isCancelled()) {
                        if (result!=null) {                        
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before any save, and
                            // the shared playlist is replaced only here on success.
                            AudioService.onPlaylistExpanded(result);
                            
                            if (result != null) {                            
                                Intent local = new Intent();
                                local.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                                local.addCategory(Intent.CATEGORY_DEFAULT);                    
                                currentPlaylist = result;
                                local.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(local);                    
                            }
                            
                            // Because saving runs last, the final persisted status after an expand
                            // with saving is SAVED or ERROR_SAVING rather than EXPANDED.
                            if (save) {
                                savePlaylist(result, file);
                            }
                        } else {                    
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                                
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME"));
                
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) { 
                // dealt with in onStartCommand..
            }
        }
    }
    
    private static Playlist currentPlaylist;

    /**
     * Age is the start time minus the saved timestamp; with an expiry of 86400000, an age of
     * 90000000 or a negative age gives STALE and a null result, and an expiry of 0 accepts any
     * age.
     */
    private Playlist loadPlaylist(String file, long expiryMSecs) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before loading so the load's own duration is not counted in
                // the age.
                long currentTime = System.currentTimeMillis();
                
                loader.load(this, file);
                
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    
                    if (expiryMSecs > 0 && (age < 0 || age > expiryMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                
            } catch (FileNotFoundException e) {                    
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String file) {

        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that CANCEL can reach this save, while onDestroy skips it
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written through to preferences so the static read helpers can see
        // it from other components.
        persistStatus("STATUS", status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (sp!=null) {
            SharedPreferences.Editor editor = sp.edit();
            
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored, otherwise the last stored name converted
     * back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (sp!=null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * These helpers read the persisted value, so a status such as LOADING still shows after the
     * service has stopped, until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit intent for this service, and its zero maximum age means any saved
     * playlist is accepted as fresh.
     */
    static Intent createLoadIntent(Context context, String fileName) {        
        Intent intent = new Intent(getActionPrefix()+"action.LOAD",
                                   null,
                                   context,
                                   Audio550057_PlaylistManager.class);
        
        intent.putExtra(EXTRA_PREFIX+"extra.FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    private void broadcastSaved(String file) {
        Intent local = new Intent();
        local.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);                    
        local.putExtra(EXTRA_PREFIX+"extra.FILENAME", file);
        broadcastManager.sendBroadcast(local);
    }
    
    /**
     * The error broadcast always includes the current status name, and adds the filename and
     * playlist id only when they are not null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent local = new Intent();
        local.setAction(getActionPrefix()+"broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_PREFIX+"extra.STATUS", status.name());
        if (file!=null) {
            local.putExtra(EXTRA_PREFIX+"extra.FILENAME", file);
        }
        if (playlistId!=null) {
            local.putExtra(EXTRA_PREFIX+"extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(local);                    
    }

}
