package com.draderen.michaellearnstorockofflinealbums;

/**
 * Keeps the playlist of the playing session. The playlist managers report each playlist they load
 * and each one they build by expanding the current one.
 */
final class AudioService {
    static volatile Playlist sessionPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        sessionPlaylist = playlist;
    }

    /**
     * The session takes up the expanded playlist, with its added tracks.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        sessionPlaylist = expanded;
    }
}
