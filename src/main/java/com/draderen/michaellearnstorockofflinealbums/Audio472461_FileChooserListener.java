/*
 * Connects the file chooser to Audio472461 for one track: a chosen file goes to useSelectedFile
 * with the item, and the path shown in the chooser is kept in selectedPath when the neutral or
 * positive button closes it.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.content.DialogInterface;

final class Audio472461_FileChooserListener implements FileChooser.FileChooserListener {

    Audio472461_FileChooserListener(final Audio472461 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onFileSelected(final SelectedFile selectedFile) {
        owner.useSelectedFile(item, selectedFile);
    }

    @Override
    public final void onDialogResult(final String displayedPath, final int button) {
        // Only the neutral and positive buttons store the path. Every other button is ignored.
        if (button != DialogInterface.BUTTON_NEUTRAL) {
            if (button != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
        }
        // The next long-press passes this path to FileChooser.show.
        owner.selectedPath = displayedPath;
    }

    private final Audio472461 owner;
    private final AudioItem item;
}
