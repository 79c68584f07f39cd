/*
 * Declares what a client of the current audio cache may read and set for each item key, along with
 * a listener type that hears of item status changes. Each setter changes one item, and
 * setItemSizeAndStatus joins two of them in one call.
 */
package com.ZalbeRel.music;

/**
 * What a client of the audio cache may ask about and change in the current cache. A lookup of a
 * missing key answers an empty item, false or "", never null.
 */
public interface AudioCacheController {

    /**
     * Told of each status change of an item in the current cache.
     */
    interface AudioCacheStatusListener {
        /**
         * AudioCacheMap calls this from setStatus only when the status really changes, and only
         * after it has left its lock.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    CacheItem getCacheItem(String key);
    boolean containsItem(String key);
    /** True when the item's file has been downloaded to the device. */
    boolean isStored(String key);
    /** The path of the item's file on the device. */
    String getCachePath(String key);
    /** The path the item's file is written to while it downloads. */
    String getTempPath(String key);
    String getCacheDirectory();
    void setItemSize(String key, int size);
    void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status);
    void setItemStatus(String key, CacheItem.CacheItemStatus status);
    /** Marks whether the item's file is stored on the device. */
    void setItemFlag(String key, boolean flag);
}
