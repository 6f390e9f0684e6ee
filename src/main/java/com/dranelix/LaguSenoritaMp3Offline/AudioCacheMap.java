/*
 * Keeps per-URL download records (CacheItem) in a size-bounded map ordered by last access. Once it
 * holds more than its capacity, the least recently used entries are dropped, and for downloaded
 * ones their file under the public Music folder is deleted on a background task. Setters create a
 * record on demand through item(key), which is also where eviction runs; getters never create
 * records. State changes go to an optional status listener and finished deletions to an optional
 * deletion listener; both are transient, so a deserialized map starts with neither.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.net.Uri;
import android.os.Environment;

import com.dranelix.LaguSenoritaMp3Offline.CacheItem.CacheState;
import com.dranelix.LaguSenoritaMp3Offline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements Serializable {
    public interface CacheDeletionListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Capacity zero: any record a setter creates is evicted again at once, so writes to this map
     * are not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient CacheDeletionListener deletionListener;
    transient CacheStatusListener statusListener;
    private final int capacity;
    /**
     * The true flag orders entries by access: get and put move a key to the end, containsKey does
     * not, so the iterator in evict starts at the least recently used key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeletionListener deletionListener) {
        this.capacity = capacity;
        this.deletionListener = deletionListener;
    }

    public boolean contains(String key) {
        return this.items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A missing key yields a fresh record that is not stored, so changing it leaves the map as
        // it was.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    public String getFileName(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.fileName : "";
    }

    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // Example: a stored name senorita.mp3 gives getDirectory() + "/senorita.mp3"; no record or
        // an empty name gives "".
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public void setState(String key, CacheState state) {
        CacheItem item = item(key);
        // Same-state calls are ignored, so the listener hears only real changes.
        if (item.state != state) {
            item.state = state;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "LaguSenoritaMp3Offline").getAbsolutePath();
    }

    public String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // Example: a URL ending in /songs/senorita.mp3 gives senorita.mp3; a URL with no path
        // segment falls back to the hex form of the whole string's hash code.
        return segment != null && segment.length() > 0 ? segment : Integer.toHexString(url.hashCode());
    }

    public void merge(AudioCacheMap other) {
        // Entries of other replace same-key entries here and are the same CacheItem objects; an
        // existing key moves to the most recent end, because put counts as an access.
        this.items.putAll(other.items);
        evict();
    }

    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
            // The new key is the most recent entry, so with a capacity of at least one only older
            // entries can be removed.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        // Example with capacity 2 holding keys 1 and 2: inserting 3 makes the size 3, so the loop
        // removes 1, the eldest, and stops at size 2.
        while (this.items.size() > this.capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            final String key = eldest.getKey();
            CacheItem item = eldest.getValue();
            // Only records marked downloaded with a file name have a file to delete; others are
            // simply dropped. The deletion listener is called when the task completes, not here.
            if (item.downloaded && item.fileName.length() > 0) {
                final String path = getDirectory() + "/" + item.fileName;
                new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (AudioCacheMap.this.deletionListener != null) {
                            AudioCacheMap.this.deletionListener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
