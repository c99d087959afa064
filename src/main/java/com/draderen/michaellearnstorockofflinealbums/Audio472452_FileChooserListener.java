package com.draderen.michaellearnstorockofflinealbums;

import android.content.DialogInterface;

final class	 Audio472452_FileChooserListener implements FileChooser.FileChooserListener {
	final  Audio472452    audio;
	final  AudioItem      item;
	
	Audio472452_FileChooserListener(final Audio472452 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// pass the selected file on to the activity
	
	@Override
	public final void onFileSelected(final SelectedFile selectedFile) {
		// The item given to the constructor is passed on together with the selection.
		audio.useSelectedFile(item, selectedFile);
	}
	
	// keep the path for the positive and neutral dialog buttons
	
	@Override
	public final void onDialogResult(final String path, final int button) {
		// Any other button value, such as the negative button (-2), leaves chosenPath unchanged.
		switch (button) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				audio.chosenPath = path;
				break;
		}
	}
}
