package com.draderen.michaellearnstorockofflinealbums;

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
    public final void onFileSelected(final SelectedFile result)
    {
        owner.onFileSelection(item, result);
    }

    @Override
    public final void onDialogResult(final String selectedFile, final int status)
    {
        // Only statuses -3 and -1 record the selection on the owner; all others are ignored.
        if (status == -3 || status == -1)
        {
            owner.selectedFile = selectedFile;
        }
    }
}
