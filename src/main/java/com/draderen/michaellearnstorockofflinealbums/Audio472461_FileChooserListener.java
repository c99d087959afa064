package com.draderen.michaellearnstorockofflinealbums;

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
    public final void onDialogResult(final String displayedPath, final int resultCode) {
        // Only result codes -3 and -1 store the path. Every other code is ignored.
        if (resultCode != -3) {
            if (resultCode != -1) {
                return;
            }
        }
        owner.selectedPath = displayedPath;
    }

    private final Audio472461 owner;
    private final AudioItem item;
}
