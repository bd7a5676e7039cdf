package com.weldatro.osmanmusic;

/**
 * What a caller bound to the audio cache can read and change.
 */
public interface AudioCacheController {
    /**
     * Told each time an item's status changes.
     */
    interface StatusListener {
        /**
         * @param cacheKey item key (its URI)
         * @param status the new status
         */
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    /**
     * @param fromURI item key
     * @param value progress
     */
    void setItemProgress(String fromURI, int value);

    /**
     * @param fromURI item key
     * @param value progress
     * @param status new status
     */
    void setProgressWithStatus(String fromURI, int value, CacheItem.Status status);

    /**
     * @param fromURI item key
     * @param status new status
     */
    void setItemStatus(String fromURI, CacheItem.Status status);

    /**
     * @param fromURI item key
     * @param flag whether the item is cached
     */
    void setItemFlag(String fromURI, boolean flag);

    /** @return the folder the cached files are in */
    String getCacheDirectory();

    /**
     * @param key item key
     * @return the item, or an empty one
     */
    CacheItem getItem(String key);

    /**
     * @param key item key
     * @return whether the cache holds the item
     */
    boolean hasItem(String key);

    /**
     * @param key item key
     * @return whether the item is cached
     */
    boolean isCached(String key);

    /**
     * @param key item key
     * @return the path of the item's file
     */
    String getItemPath(String key);

    /**
     * @param key item key
     * @return the name of the item's file
     */
    String getItemFileName(String key);

    /**
     * Downloads the item into the cache.
     *
     * @param key item key (its URI)
     * @return whether the download was started or the item is already there
     */
    boolean download(String key);
}
