/*
 * IntentService that writes an in-memory cache map to disk. onCreate puts the service in the
 * foreground. onHandleIntent looks up the map by file name and calls save, which serializes it
 * with writeTo, and a local broadcast then reports the result. enterForeground and save are static
 * so that AudioCacheUpdater can reuse them.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the app's
 * private files, and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    /** The notification a service started with startForegroundService must show. */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                                            .setContentTitle(service.getString(R.string.status_updating_cache))
                                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                                            .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // writeTo holds the map's lock for the whole write, so updates from other threads wait
            // until it ends.
            cache.writeTo(out);
        }
        finally {
            // Closing in finally flushes the buffer and releases the file even when writeTo
            // throws.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // If no map is registered, nothing is written and the reply is ERROR.
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e) {
            }
        }
        Intent reply = new Intent("com.dj.soda.populer.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
