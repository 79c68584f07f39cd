/*
 * Keeps the cache's items in a LinkedHashMap guarded by the map's own lock and hands callers
 * copies, so an item changes only through the setters. Setters create missing items through
 * obtain. Every insert lets removeEldestEntry drop the earliest-inserted item once the size passes
 * capacity, which starts an asynchronous delete of that item's stored file whose result goes to
 * deleteListener. Status changes reach statusListener outside the lock.
 */
package com.ZalbeRel.music;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by uri, oldest first. Past its capacity the oldest item is dropped and its stored
 * file deleted. A lookup of a missing uri answers an empty item, false or "", never null; a setter
 * on a new uri creates its item.
 */
public class AudioCacheMap {

    /**
     * Told when a file of a dropped item has been deleted, or could not be.
     */
    public interface AudioCacheMapDeleteListener {
        void onDeleteResult(String from, String to, boolean successful);
    }

    /** Appended to the cache path to give the path a download in progress is written to. */
    static final String TEMP_SUFFIX = ".part";
    /** The folder of external storage that holds the downloaded files. */
    private static final String DIRECTORY_NAME = "AudioCache";

    /** Stands for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before use, so a listener that
     * another thread swaps is either called in full or not at all.
     */
    public volatile AudioCacheController.AudioCacheStatusListener statusListener;
    public volatile AudioCacheMapDeleteListener deleteListener;
    private final int capacity;
    /**
     * Uses insertion order, so reads never reorder items and oldest means first inserted; putting
     * an existing key again keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // Checked after each put. With capacity 2, the third insert makes the size 3 and drops
            // the first item. With capacity 0, as in EMPTY, every new item drops itself at once.
            if (size() <= capacity) {
                return false;
            }
            // Runs inside put, so under the map's lock, while the delete itself is started
            // asynchronously.
            deleteFile(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(final int capacity, final AudioCacheMapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * A file name of its own for each uri, ending in the uri's last path segment.
     */
    public String createFileName(final String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        // Writes the uri's hashCode as eight hex digits, then the segment with every character
        // other than word characters, dots and dashes turned into _. A hash of -1 and the segment
        // "my song.mp3" give ffffffff_my_song.mp3, and a null segment leaves only the hash and the
        // underscore.
        return String.format("%08x_%s", uri.hashCode(), segment == null ? "" : segment.replaceAll("[^\\w.-]", "_"));
    }

    public synchronized boolean containsItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item for a missing key.
     */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // Copying keeps callers from changing the stored item outside the lock.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * Copies of all items, oldest first.
     */
    public synchronized List<CacheItem> getItems() {
        final List<CacheItem> result = new ArrayList<>();
        for (final CacheItem item : items.values()) {
            result.add(copy(item));
        }
        return result;
    }

    public synchronized boolean isStored(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.stored;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String key) {
        final CacheItem item = items.get(key);
        // A missing key answers READY without creating an item.
        return (item != null) ? item.status : CacheItem.CacheItemStatus.READY;
    }

    /**
     * The directory and the item's file name; "" while the item has no file name.
     */
    public synchronized String getCachePath(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? pathOf(item) : "";
    }

    public synchronized String getTempPath(final String key) {
        // Re-enters the same lock. An item without a file name gives "" here, not ".part".
        final String path = getCachePath(key);
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    public synchronized void setFileName(final String key, final String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setSize(final String key, final int size) {
        obtain(key).size = size;
    }

    /**
     * Not synchronized as a whole: the two setters take the lock in turn, so another thread may
     * see the new size with the old status.
     */
    public void setSizeAndStatus(final String key, final int size, final CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFlag(final String key, final boolean flag) {
        obtain(key).stored = flag;
    }

    public void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // Compared under the lock, so only the call that really changes the status notifies.
            changed = (item.status != status);
            item.status = status;
        }
        final AudioCacheController.AudioCacheStatusListener listener = statusListener;
        // The listener runs after the lock is released, so it can call back into this map.
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the other map's items this one lacks, and a stored copy over an unstored one.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // The copies are taken under the other map's lock before this map's lock is taken, so no
        // thread holds both at once.
        final List<CacheItem> others = other.getItems();
        synchronized (this) {
            for (final CacheItem item : others) {
                final CacheItem own = items.get(item.key);
                // A key new here is appended and may push out this map's oldest item; an existing
                // key replaced by a stored copy keeps its place.
                if (own == null || (item.stored && !own.stored)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Callers must hold the lock, because the put here can drop the oldest item.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(final CacheItem item) {
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private void deleteFile(final CacheItem item) {
        final String path = pathOf(item);
        // Only a stored item with a file name has something to delete.
        if (item.stored && path.length() > 0) {
            // The listener is read when the task reports its result, not when the task starts.
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteResult(final boolean deleted) {
                    final AudioCacheMapDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(item.key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private static CacheItem copy(final CacheItem item) {
        final CacheItem result = new CacheItem(item.key);
        result.fileName = item.fileName;
        result.size = item.size;
        result.status = item.status;
        result.stored = item.stored;
        return result;
    }
}
