package com.draderen.michaellearnstorockofflinealbums;

/**
 * Receives the tags read from a track's local file, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
