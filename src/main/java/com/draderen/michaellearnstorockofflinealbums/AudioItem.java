package com.draderen.michaellearnstorockofflinealbums;

/**
 * One track of a playlist: its title, the path or URL of its audio, a description and the track
 * type given by the playlist's resources.
 */
class AudioItem {
    String title;
    String path;
    String description;
    String type;

    AudioItem(final String title, final String path, final String description, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
