package com.weldatro.osmanmusic;

/**
 * One item of the audio cache: the file it is stored in, whether it is cached, its status
 * and its download progress.
 */
public class CacheItem {
    /**
     * Where an item stands.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * @return the item answered for a key that isn't in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
