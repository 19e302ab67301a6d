/*
 * IntentService that loads a saved cache file from the app's private storage and reports the
 * outcome. load builds a new map of the default size from the file. onHandleIntent registers that
 * map with AudioCacheService and sends a local broadcast whose action ends in the result. Intents
 * are handled one at a time on the service's worker thread.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map and registers it under
 * that name (AudioCacheService.registerCache), then answers LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // There is no delete callback. If the file holds more entries than defaultCacheSize, the
        // oldest are evicted while reading and their audio files are deleted without notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.readFrom(in);
        }
        finally {
            in.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dj.soda.populer.extra.FILENAME");
        String result = "ERROR";
        // A file removed between this check and openFileInput causes an IOException, so the result
        // is ERROR rather than FILE_NOT_FOUND.
        if (!getFileStreamPath(filename).exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.registerCache(filename, load(this, filename));
                result = "LOADED";
            }
            catch (IOException e) {
            }
        }
        // Example: a result of LOADED gives the action
        // com.dj.soda.populer.AudioCacheLoader.broadcast.LOADED.
        Intent reply = new Intent("com.dj.soda.populer.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dj.soda.populer.extra.FILENAME", filename);
        reply.putExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE",
                       intent.getBooleanExtra("com.dj.soda.populer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
