/*
 * Mutable record of one cache entry: its uri key, file name, size, download status and whether it
 * is stored. A new entry starts READY with an empty file name.
 */
package com.ZalbeRel.music;

/**
 * One entry of an AudioCacheMap: a downloadable file, known by its uri.
 */
public class CacheItem {

    /**
     * The states a download passes through, from READY to an end state of DOWNLOADED, CANCELLED or
     * ERROR.
     */
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The uri the file is downloaded from. */
    public String key = "";
    /** The file's name within the cache directory; "" until a download is requested. */
    public String fileName = "";
    /** Bytes. */
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    /** True when the file is stored on the device. */
    public boolean stored;

    CacheItem(final String key) {
        this.key = key;
    }

    /**
     * Stands for a missing key.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
