package com.draderen.michaellearnstorockofflinealbums;

/**
 * Keeps the playlist of the playing session. The playlist managers report each playlist they load
 * and each one they replace by expanding it.
 */
final class AudioService {
    static volatile Playlist sessionPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        sessionPlaylist = playlist;
    }

    /**
     * The session drops its playlist when it is the one that was expanded, so the expanded
     * playlist is taken up at the next load.
     */
    static void onPlaylistExpanded(final Playlist previous) {
        if (sessionPlaylist == previous) {
            sessionPlaylist = null;
        }
    }
}
