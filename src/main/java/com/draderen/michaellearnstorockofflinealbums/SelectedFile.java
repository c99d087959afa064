package com.draderen.michaellearnstorockofflinealbums;

/**
 * A file chosen with FileChooser.
 */
final class SelectedFile {
    final String path;

    SelectedFile(final String path) {
        this.path = path;
    }
}
