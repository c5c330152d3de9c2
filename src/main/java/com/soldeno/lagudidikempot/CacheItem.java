package com.soldeno.lagudidikempot;

/**
 * One record of the audio cache. AudioCacheMap keeps these under the item's URI and hands out
 * copies, so a CacheItem a caller holds does not change under it.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True once the file at path holds the whole download. */
    public boolean downloaded;

    public Status status = Status.NONE;

    /**
     * The key the item is stored under (the track's URI), which the screen and the service call
     * the item's file name and pass to getItemPath.
     */
    public String filename = "";

    /** Where the downloaded file is (or will be) stored; "" when none. */
    public String path = "";

    /** The saved playback progress. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        status = other.status;
        filename = other.filename;
        path = other.path;
        progress = other.progress;
    }

    /**
     * A new item with no file, not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
