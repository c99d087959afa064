package com.draderen.michaellearnstorockofflinealbums;

import android.content.DialogInterface;

final class ItemFileChooserListener implements FileChooser.FileChooserListener {
	
	
	ItemFileChooserListener(Audio472455 player, final AudioItem item) {
		localPlayer = player;
		localItem = item;
	}
	
	
	@Override
	public final void onFileSelected(SelectedFile r) {
		// Forwards the result together with the item captured at construction.
		localPlayer.onItemFileChooser_Result(localItem, r);
	}
	
	/**
	 * Only the neutral and positive buttons keep the typed path.
	 */
	@Override
	public final void onDialogResult(String path, int button) {
		// For any other button, the player's typedPath is left unchanged.
		switch (button) {
		case DialogInterface.BUTTON_NEUTRAL: //fall through
		case DialogInterface.BUTTON_POSITIVE:
			localPlayer.typedPath = path;
			break;
		default: 
			break;
		}
	}
	
	
	final Audio472455 localPlayer;
	final AudioItem localItem;
	
}
