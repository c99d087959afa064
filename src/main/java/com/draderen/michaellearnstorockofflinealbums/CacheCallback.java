package com.draderen.michaellearnstorockofflinealbums;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallback {
    /**
     * Told of each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
