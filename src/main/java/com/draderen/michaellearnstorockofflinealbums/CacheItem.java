package com.draderen.michaellearnstorockofflinealbums;

/**
 * An item of the audio cache: the local path of a track's file, whether it is downloaded, the
 * download's progress and its status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    /**
     * An item that is not in any cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
