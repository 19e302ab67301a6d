/*
 * IntentService that marks one key as downloaded in a named cache file. It finds or builds the
 * map, sets the file name, pinned flag and DOWNLOADED state, saves with AudioCacheSaver.save, and
 * broadcasts the result locally. It reuses the saver's foreground notification.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and answers SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dj.soda.populer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dj.soda.populer.extra.KEY");
        String path = intent.getStringExtra("com.dj.soda.populer.extra.PATH");
        Intent reply = new Intent("com.dj.soda.populer.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The file's map: the one registered under its name, else the file itself, else new.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // A registered map is changed in place, so the live copy matches the file; a map that
            // was loaded or newly created is only saved, never registered.
            if (cache == null)
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // Only the name part of the path is stored, because getFilePath resolves names inside
            // the cache directory; for .../audio/abc.mp3 that is abc.mp3.
            cache.setItemFileName(key, new File(path).getName());
            cache.setItemFlag(key, true);
            // The status is set last, so a status listener told of DOWNLOADED already sees the
            // file name and pinned flag.
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            reply.setAction("com.dj.soda.populer.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.dj.soda.populer.extra.PATH", path);
            reply.putExtra("com.dj.soda.populer.extra.AUTOPLAY",
                           intent.getBooleanExtra("com.dj.soda.populer.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra.
            reply.putExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT",
                           (Parcelable) intent.getParcelableExtra("com.dj.soda.populer.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e) {
        }
        // KEY is added on both paths. An IOException leaves the ERROR action and none of the SAVED
        // extras.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dj.soda.populer.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
