package com.draderen.michaellearnstorockofflinealbums;

import android.content.DialogInterface;

final class Audio472457_FileChooserListener implements FileChooser.FileChooserListener
{
	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void onFileSelected(SelectedFile selectedfile)
	{
		activity.applySelectedFile(item, selectedfile);
	}

	/**
	 * Only the positive and neutral buttons store the entered text. Any other button leaves
	 * enteredText unchanged.
	 */
	@Override
	public final void onDialogResult(String path, int button)
	{
		switch(button)
		{
		default:
			return;

		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			activity.enteredText = path;
			break;
		}
	}

	Audio472457_FileChooserListener(Audio472457 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
