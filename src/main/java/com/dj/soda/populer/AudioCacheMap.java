/*
 * Bounded, access-ordered index from key to CacheItem, holding state, pinned flag, file name and
 * playback position. The files it names live in one directory on external storage. Setters create
 * an item on first use through item(), so they never fail on an unknown key, while readers fall
 * back to defaults. Status changes are reported after the map's lock is released.
 */
package com.dj.soda.populer;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (a track's URI), at most maxEntries of them, the least recently used
 * going first: its file is deleted and deleteCallback told. Every status change goes to
 * statusCallback. The saver and loader services use maps on their worker threads, hence the locks.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void deleteResult(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, every put evicts its own entry at once (size 1 > 0). The map therefore
     * stays empty, and setters only change detached items.
     */
    public static AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public CacheStatusListener statusCallback;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // With accessOrder true, every get moves the entry to the end, so reads count as use;
        // removeEldestEntry is checked after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxEntries 2: put A, put B, get A, put C gives size 3. B is now
                // least recently used, so it is evicted and A and C stay. The pinned flag is not
                // consulted.
                if (size() <= maxEntries)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // The entry leaves the map even when it has no file or its file is missing; deleteCallback
        // hears only about files that existed.
        if (item.fileName != null && item.fileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null)
                    deleteCallback.deleteResult(key, file.getPath(), success);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the access order, unlike the get in hasEntry.
     */
    public synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasEntry(String key) {
        return items.get(key) != null;
    }

    /**
     * The path of a key's file, or of a file name inside the cache directory; "" when there is no
     * file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without an entry, the key itself is treated as a file name.
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /** Where a download writes until it is complete. */
    public String getPartialPath(String key) {
        String path = getFilePath(key);
        // An empty path stays empty instead of becoming ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.dj.soda.populer/cache/audio").getPath();
    }

    /** A file name made from the URI, keeping its extension. */
    public String makeFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // The name-based UUID comes from the URI's UTF-8 bytes, so the same URI always gives the
        // same name. For .../song.mp3 the result is that UUID plus ".mp3"; a last segment without
        // a dot adds nothing.
        return UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8")))
               + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized void setItemFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // changed is computed under the lock. The listener is read once into a local and
            // called outside the lock, so a callback that uses the map does not run while this
            // thread holds its monitor.
            changed = item.state != state;
            item.state = state;
        }
        CacheStatusListener callback = statusCallback;
        if (changed && callback != null)
            callback.cacheStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state together with the playback position. */
    public void setItemStatusAt(String key, int position, CacheItem.CacheState state) {
        // These are two separate locked steps, so another thread may see the new position before
        // the new state.
        setItemValue(key, position);
        setItemStatus(key, state);
    }

    public synchronized void setItemFlag(String key, boolean set) {
        item(key).pinned = set;
    }

    public synchronized void setItemValue(String key, int value) {
        item(key).position = value;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Returns the live item, so changes made through it alter the map without taking its lock.
        return item != null ? item : CacheItem.emptyItem();
    }

    /** Copies the other map's entries into this one; they replace entries with the same key. */
    public void put(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map is snapshotted under its own lock and this map is filled under this
            // one, never both at once, so two maps putting into each other cannot deadlock. The
            // CacheItem objects end up shared between the maps, and going past maxEntries evicts
            // as usual.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry a UTF key, UTF state name, boolean pinned, UTF
        // file name ("" for null) and int position. Entries are written least recently used first.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.position);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        // Entries are put in file order, which restores the recency order that writeTo saved. A
        // count of 0 or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers handle it like any
                // other unreadable file.
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.position = in.readInt();
            items.put(key, item);
        }
    }
}
