/*
 * Keeps an in-memory map of downloaded audio entries for one named cache file at a time, and
 * drives separate services that download, save, load and update those files, reporting every
 * outcome through local broadcasts. Requests come either as start intents, dispatched by action in
 * onStartCommand, or as calls on the public final methods reached through the binder; each request
 * starts a worker service and records which filename or URL is in flight. Four receivers
 * registered in onCreate take the workers' result broadcasts, update cacheMap and the in-flight
 * fields, and rebroadcast under the AudioCache action names. A save is due when lastChangeTime is
 * newer than lastSavedTime, and the count of active downloads decides when the service leaves the
 * foreground and saves. A static registry maps filenames to cache maps; a map is registered before
 * its saver starts, and the saver intent carries only the filename.
 */
package com.dj.soda.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dj.soda.populer.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, so they call the AudioCacheApi methods
 * on it directly rather than through start intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads this service has counted as running. It is raised only in startDownloadForeground
     * and lowered by the downloader and updater end broadcasts for pending URLs, and it is clamped
     * at zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Handed to every AudioCacheMap this service creates or adopts, so the map's own delete
     * results become DELETED broadcasts or ERROR broadcasts with a message. onDestroy detaches it
     * from the active map.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void deleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Set in onCreate; every receiver registration and every broadcast in this class goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Optional second listener; statusCallback forwards each change to it after broadcasting, and
     * only when it is non-null.
     */
    private CacheStatusListener listener;
    /**
     * Installed on the active cacheMap as its status callback. Each item state change becomes a
     * STATUS_CHANGE broadcast carrying the state's enum name and the item key.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public final void cacheStatusChanged(String key, CacheState state) {
            // Stamping here means any status change counts as an unsaved edit for
            // hasUnsavedChanges, including transient states such as QUEUED or DOWNLOADING.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dj.soda.populer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dj.soda.populer.extra.STATUS", state.name());
            intent.putExtra("com.dj.soda.populer.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (listener != null)
                listener.cacheStatusChanged(key, state);
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds. hasUnsavedChanges compares the first two, and savingStartTime is
     * taken when a save starts. Example: the last change is at 5000 and a save starts at 5200;
     * once SAVED arrives, lastSavedTime is 5200, and 5000 > 5200 is false, so nothing is left to
     * save.
     */
    private long lastChangeTime, lastSavedTime, savingStartTime;
    /**
     * Name of the cache file the active cacheMap belongs to; empty until selectFile or a load
     * picks one. SAVE_CACHE and LOAD_CACHE fall back to it, and downloadFile stamps it into each
     * download intent so the receivers can tell whether a broadcast concerns the active cache.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save or load is in flight; onCreate sets each to empty when it
     * registers the matching receiver. startSaver and startLoader drop a second request for the
     * same name, and the receivers ignore result broadcasts whose FILENAME does not match.
     */
    private String savingFilename, loadingFilename;
    /**
     * A load deferred until the running save ends. Each saver outcome starts it and then clears
     * it, and startLoader clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * URLs whose downloads this service started, or saw begin for the active cache. Kept as null
     * rather than empty: every removal resets it to null once it empties, and addPending and
     * isPending handle null.
     */
    private Set<String> pendingUrls;
    /**
     * Static, so it is shared by every instance of this service in the process. It maps cache
     * filenames to their maps and is created lazily, as a ConcurrentHashMap, by registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Active cache map. The field initializer gives the service a map before onCreate runs.
     * onDestroy sets it to null, which is why every public accessor checks it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Creates the notification channel, makes sure a live cache map carries statusCallback, and
     * registers the four result receivers on the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id "audio_cache" must match
        // the id used in getNotificationBuilder. The channel has low importance, is hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared AudioCacheMap.emptyMap sentinel is replaced with a fresh map of
        // defaultCacheSize(). Edits made to the sentinel would otherwise go to an object that is
        // not this service's own cache.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // Without this, item status changes in the map would produce no STATUS_CHANGE broadcasts
        // and would never mark the cache as changed.
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and nulls the field again. The receivers are inner classes, so they read
        // and write this instance's fields directly.
        if (null == downloaderReceiver) {
            // The five FileDownloader result actions handled by FileDownloaderReceiver; one filter
            // covers them all, and the receiver branches on the action.
            IntentFilter contentFilter = new IntentFilter("com.dj.soda.populer.FileDownloader.broadcast.DOWNLOADED");
            contentFilter.addAction("com.dj.soda.populer.FileDownloader.broadcast.DOWNLOADING");
            contentFilter.addAction("com.dj.soda.populer.FileDownloader.broadcast.PROGRESS");
            contentFilter.addAction("com.dj.soda.populer.FileDownloader.broadcast.CANCELLED");
            contentFilter.addAction("com.dj.soda.populer.FileDownloader.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, contentFilter);
        }
        if (null == saverReceiver) {
            IntentFilter contentFilter = new IntentFilter("com.dj.soda.populer.AudioCacheSaver.broadcast.SAVED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheSaver.broadcast.CANCELLED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheSaver.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, contentFilter);
                // Starting with an empty savingFilename means no save counts as in flight, so the
                // first startSaver call for any name goes ahead.
                savingFilename = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter contentFilter = new IntentFilter("com.dj.soda.populer.AudioCacheLoader.broadcast.LOADED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheLoader.broadcast.CANCELLED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheLoader.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, contentFilter);
                loadingFilename = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter contentFilter = new IntentFilter("com.dj.soda.populer.AudioCacheUpdater.broadcast.SAVED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheUpdater.broadcast.CANCELLED");
            contentFilter.addAction("com.dj.soda.populer.AudioCacheUpdater.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, contentFilter);
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only make sure the service is running.
     * The SAVE, LOAD, DOWNLOAD and DELETE actions forward their extras to the matching method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dj.soda.populer.AudioCache.action.START")) {
        }
        else if (action.equals("com.dj.soda.populer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED true, the save runs only when hasUnsavedChanges reports a
            // change newer than the last successful save. Without it, the save always starts,
            // unless a save of the same name is already in flight.
            if (!intent.getBooleanExtra("com.dj.soda.populer.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                startSave(filename);
        }
        else if (action.equals("com.dj.soda.populer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        }
        else if (action.equals("com.dj.soda.populer.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.dj.soda.populer.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto downloadFile's parameters. AUTOPLAY_INTENT is a
            // PendingIntent that is sent once the file is downloaded.
            downloadFile(intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI"),
                         intent.getBooleanExtra("com.dj.soda.populer.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.dj.soda.populer.extra.AUTOPLAY", false),
                         intent.getParcelableExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.dj.soda.populer.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start intents are still waiting to be delivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters every receiver first, then starts a final save of the active cache and detaches
     * the map's callbacks.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered at this point, so the SAVED result of this last
        // save is never seen here and lastSavedTime is not updated.
        saveIfChanged();

        // The map may still sit in the static cacheMaps registry. Clearing its callbacks stops it
        // from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles the result of a save. Each outcome acts only when FILENAME equals savingFilename, so
     * results for a name that was replaced or never started here are ignored. Each outcome then
     * clears savingFilename and starts the deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.soda.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSavedTime, to the time the save started,
                    // so a change made meanwhile stays unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.dj.soda.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancel leaves lastSavedTime alone, so the same changes are still due for
                    // the next save.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.dj.soda.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error broadcast carries an empty FILE extra, so listeners learn that a
                    // save failed but not which file.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each branch acts only for a download tagged with the
     * active cache's filename, or for a URL the active map already has an entry for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dj.soda.populer.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFilename that downloadFile or cancelDownload
            // stamped into the request. A download started before a file switch carries the old
            // name and no longer counts as current.
            boolean currentCache = filename != null && filename.equals(currentFilename);

            if ("com.dj.soda.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.dj.soda.populer.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);
                        // Marking the URL pending here means the later end broadcast for it takes
                        // part in the activeDownloads bookkeeping, even if the request did not
                        // come through downloadFile.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.dj.soda.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.dj.soda.populer.extra.TO_PATH");
                        // The flag set here is cleared again by deleteCachedFile when the
                        // downloaded file is removed.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);

                        // The PendingIntent supplied to downloadFile travels through the
                        // downloader and comes back here. A CanceledException is swallowed so that
                        // a target that was cancelled does not stop the bookkeeping below.
                        if (intent.getBooleanExtra("com.dj.soda.populer.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.dj.soda.populer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URL is removed from pendingUrls, because
                        // isPending would then return false and the counter would not drop.
                        boolean downloadByMe = currentCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started, so activeDownloads is 2. The first
                        // DOWNLOADED lowers it to 1 and the service stays in the foreground; the
                        // second lowers it to 0, which saves any changes and removes the
                        // notification.
                        if (downloadByMe) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch runs whether or not the active map knows the URL; it needs a
                    // non-empty cache filename, URL and target path.
                    if (!currentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.dj.soda.populer.extra.TO_PATH");
                        if (null != filename && !filename.isEmpty()
                                && null != fromUri && !fromUri.isEmpty()
                                && null != toPath && !toPath.isEmpty()) {
                            // The updater gets all the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then the filename, key and path are set
                            // explicitly. Its result actions are handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.dj.soda.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dj.soda.populer.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dj.soda.populer.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dj.soda.populer.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService on earlier releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dj.soda.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        // Missing byte counts default to 0. Both counts are narrowed to int
                        // because NotificationCompat's setProgress takes ints.
                        long progress = intent.getLongExtra("com.dj.soda.populer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dj.soda.populer.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dj.soda.populer.extra.TO_PATH");
                        String message = "";
                        if (toPath != null) {
                            // The notification text is the last path segment. For example,
                            // "/a/b/track.mp3" gives "track.mp3". A path with no forward slash is
                            // then split at a backslash, and a path with neither separator is
                            // shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                message = toPath.substring(index + 1);
                            else
                                message = toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                                           .setContentText(message)
                                                           .setProgress((int) total, (int) progress, false)
                                                           .build();
                        // This uses the same id as startForeground, so the progress updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dj.soda.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        // The status is recorded for any tracked URL. The counter and the pending
                        // set change only for a download that is current or pending, the same rule
                        // used for DOWNLOADED.
                        cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);
                        if (currentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dj.soda.populer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dj.soda.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dj.soda.populer.extra.ERROR_MESSAGE");
                        // A downloader message is placed in the FILE extra of the AudioCache ERROR
                        // broadcast, not in ERROR_MESSAGE as broadcastErrorMessage does. Without a
                        // message, the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dj.soda.populer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dj.soda.populer.extra.FILE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        if (currentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads in cache files that are
     * not the active one. SAVED always rebroadcasts DOWNLOADED and sends any autoplay intent. All
     * three actions adjust the pending set and the counter only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.soda.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dj.soda.populer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dj.soda.populer.extra.PATH");
                    if (intent.getBooleanExtra("com.dj.soda.populer.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dj.soda.populer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast is sent on both paths; being pending only decides
                    // whether this service's download count and foreground state change.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.dj.soda.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dj.soda.populer.extra.KEY");
                // A non-pending key needs no bookkeeping, and no cancel broadcast is sent for it.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dj.soda.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dj.soda.populer.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, set by mergeCache, another
     * file's entries are folded into the active cache and that file is removed. Otherwise, a load
     * of currentFilename is completed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.soda.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(
                                currentFilename)) {
                            // The merge needs the loaded file's map to be found in the registry by
                            // its filename; if none is registered, the merge is skipped and no
                            // broadcast is sent.
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                // merge the current cache into the loaded one, then drop the loaded file
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;
                                // The active map's entries are put into the loaded map. The loaded
                                // map then becomes active and is registered under currentFilename,
                                // so the merged result is saved under the current name.
                                if (cache != cacheMap && cacheMap != null)
                                    cache.put(cacheMap);
                                cacheMap = cache;
                                registerCache(currentFilename, cacheMap);

                                // The merged file is deleted in the background and its result is
                                // ignored. It is marked not found so that mergeCache skips it from
                                // now on, and it is dropped from the registry.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteFinished(boolean result) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping the change makes hasUnsavedChanges true, so the next
                                // saveIfChanged writes the merged cache.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A loaded file that is no longer current is ignored. For the current
                        // file, switchCache finds the map registered for it and merges the active
                        // map's entries in, if the two maps differ.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.dj.soda.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dj.soda.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                // In merge mode a missing file is marked not found, so mergeCache stops asking for
                // it. In normal mode it is reported as an error, but only for the awaited load.
                if (intent.getBooleanExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dj.soda.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
                // Errors during a merge load are ignored: the active cache is unchanged and the
                // file is not marked, so a later mergeCache can try again.
                if (!intent.getBooleanExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Each call counts one download and puts the service in the foreground with the shared
     * notification id; a repeated call replaces that notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing when no change is newer than the last successful save. Through startSaver, it
     * also does nothing when currentFilename is empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    private void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The cache is registered under the filename before the saver starts, because the saver intent
     * carries only the name. A request for a different name while a save is running replaces
     * savingFilename, so the earlier save's result broadcasts are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Does nothing for an empty name or when that file is already loading. The result comes back
     * to AudioCacheLoaderReceiver as a broadcast.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }

    /**
     * A null cache removes the name's entry, and an empty or null filename is ignored. The
     * registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cache = cacheMaps.get(filename);
        return cache;
    }

    /**
     * The filename must not be null, since its length is read first. Files marked not found and
     * the active file are skipped, and the merge itself happens when the loader's LOADED broadcast
     * arrives.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
                loaderIntent.putExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Registering first makes the map reachable under its filename for the saver that startSave
     * launches.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cacheMap);
        startSave(currentFilename);
    }

    /**
     * Makes filename's map the active one. With no registered map, an empty map is created,
     * registered and filled by a loader; its LOADED broadcast then calls this method again, which
     * finds that registered map. With merge set, the previous active map's entries are copied into
     * a map that already existed.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = findCache(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            if (merge && cacheMap != null && cache != cacheMap)
                cache.put(cacheMap);
            cacheMap = cache;
        }
        // The loader runs in another service, so its LOADED broadcast arrives after this
        // assignment and passes the currentFilename check in the loader receiver.
        currentFilename = filename;

    }


    /**
     * Selecting the current file does nothing. When no file has been chosen yet, the entries
     * gathered so far are merged into the selected file. Otherwise, the current cache is
     * registered and saved first, and the switch keeps the two files' entries separate. The
     * filename must not be null.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Both times start at 0, so a new service reports no changes until a status change stamps
     * lastChangeTime; the strict comparison treats equal times as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The set is created lazily and goes back to null whenever removals empty it.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * A plain download: no overwrite and no autoplay. It returns downloadFile's result.
     */
    public final boolean enqueueDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * One builder is built lazily and shared by all notifications. Each caller sets its own
     * content text or progress before build, and the values it does not set keep whatever the last
     * caller left.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                                          .setContentTitle(getString(R.string.status_downloading))
                                          .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                          .setSmallIcon(android.R.drawable.stat_sys_download)
                                          .setTicker("")
                                          .setOnlyAlertOnce(true)
                                          .setOngoing(true)
                                          .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started. It
     * returns false when there is no active map, the URI is null or empty, or CacheSettings
     * reports that the cache is unavailable.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A known key whose file is missing falls through and downloads again. With overwrite
            // set, the existing file is never checked.
            if (!overwrite && cacheMap.hasKey(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (CacheSettings.isCacheAvailable()) {
                // activeDownloads is raised and the foreground entered only for a download that
                // starts.
                Notification notification = getNotificationBuilder()
                                                    .setContentText("")
                                                    .build();
                startDownloadForeground(notification);
                // The item is marked QUEUED before the downloader starts; cancelDownload acts only
                // on QUEUED or DOWNLOADING items.
                cacheMap.setItemStatus(fromUri, CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();
                // The file name must be stored on the item before getFilePath is read, so that
                // TO_PATH points at the new file.
                String fileName = cacheMap.makeFileName(fromUri);
                cacheMap.setItemFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dj.soda.populer.extra.TO_PATH",
                                        cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.dj.soda.populer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY", autoplay);
                // Tagging the request with the active cache file lets the receivers route its
                // broadcasts back here, or to the updater if the active file has changed by then.
                downloadIntent.putExtra("com.dj.soda.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.dj.soda.populer.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                downloadIntent.putExtra("com.dj.soda.populer.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.dj.soda.populer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // The URL is added to the pending set only after the download service is started;
                // the isPending check at the top then turns repeat requests into no-ops that
                // return true.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The status and the counter change later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getItemStatus(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dj.soda.populer.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
                intent.putExtra("com.dj.soda.populer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dj.soda.populer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The size passed to each AudioCacheMap that this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns true whenever the cache is available and the key is known, even though the file is
     * deleted in the background. Otherwise it returns false. An item with an empty path is left
     * unchanged.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (!CacheSettings.isCacheAvailable()) {
                }
                else if (!cacheMap.hasKey(key)) {
                }
                else {
                    final String path = cacheMap.getFilePath(key);
                    if (null != path && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Only a successful delete resets the item and broadcasts DELETED; a
                            // failure sends an ERROR broadcast naming the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean result) {
                                    if (result) {
                                        cacheMap.setItemFlag(key, false);
                                        cacheMap.setItemStatus(key, CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else {
                            // A file that is already gone is reset to READY at once, with no
                            // DELETED broadcast.
                            cacheMap.setItemFlag(key, false);
                            cacheMap.setItemStatus(key, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the accessors below fall back to an empty string, an empty item or false when
     * cacheMap is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cacheMap != null)
            dir = cacheMap.getCacheDirectory();
        return dir;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cacheMap != null)
            item = cacheMap.getCacheItem(key);
        else
            item = CacheItem.emptyItem();
        return item;
    }

    public final boolean hasEntry(String key) {
        boolean hasEntry = false;
        if (cacheMap != null)
            hasEntry = cacheMap.hasEntry(key);
        return hasEntry;
    }

    public final boolean isCached(String key) {
        boolean isCached = false;
        if (cacheMap != null)
            isCached = cacheMap.hasKey(key);
        return isCached;
    }

    public final void setItemFlag(String key, boolean set) {
        if (cacheMap != null)
            cacheMap.setItemFlag(key, set);
    }

    public final void setItemValue(String key, int value) {
        if (cacheMap != null)
            cacheMap.setItemValue(key, value);
    }

    public final void setItemStatus(String key, CacheState state) {
        if (cacheMap != null)
            cacheMap.setItemStatus(key, state);
    }

    public final void setItemStatusAt(String key, int index, CacheState state) {
        if (cacheMap != null)
            cacheMap.setItemStatusAt(key, index, state);
    }

    public final String getFilePath(String key) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getFilePath(key);
        return path;
    }

    public final String getPartialPath(String key) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPartialPath(key);
        return path;
    }

    /**
     * The broadcast helpers below send through localBroadcast, so only receivers registered in
     * this process through LocalBroadcastManager get them; each one adds CATEGORY_DEFAULT.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dj.soda.populer.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dj.soda.populer.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dj.soda.populer.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dj.soda.populer.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The FILE extra is always empty here, unlike broadcastErrorMessage, which names the key and
     * adds a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dj.soda.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.soda.populer.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dj.soda.populer.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The mark is stored in private preferences named "AudioCacheService", under "notfound_" plus
     * the filename; for example, "mix" gives "notfound_mix". apply writes the mark in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the mark set by markNotFound and reports false for an empty name or a name with no
     * mark.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }
}
