package com.soldeno.lagudidikempot;

/**
 * What a cache service offers its clients: status changes of the cached items.
 */
public interface CacheServiceContract {

    /**
     * Told whenever the status of a cached item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
