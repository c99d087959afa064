package com.draderen.michaellearnstorockofflinealbums;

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
	 * Only result codes -1 and -3 store the entered text. Any other code leaves enteredText
	 * unchanged.
	 */
	@Override
	public final void onDialogResult(String s1, int i)
	{
		switch(i)
		{
		default:
			return;

		case -3: 
		case -1: 
			activity.enteredText = s1;
			break;
		}
	}

	Audio472457_FileChooserListener(Audio472457 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
