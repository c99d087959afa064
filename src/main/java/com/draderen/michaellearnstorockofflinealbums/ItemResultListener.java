package com.draderen.michaellearnstorockofflinealbums;

import android.content.DialogInterface;

final class ItemResultListener implements FileChooser.FileChooserListener
{
    final Audio472459 owner;
    final AudioItem item;

    ItemResultListener(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFileSelected(final SelectedFile selectedFile)
    {
        owner.onFileSelection(item, selectedFile);
    }

    @Override
    public final void onDialogResult(final String path, final int button)
    {
        // Only the neutral and positive buttons record the path on the owner; all others are ignored.
        if (button == DialogInterface.BUTTON_NEUTRAL || button == DialogInterface.BUTTON_POSITIVE)
        {
            owner.selectedPath = path;
        }
    }
}
