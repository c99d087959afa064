package com.draderen.michaellearnstorockofflinealbums;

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
	 * Only error codes -3 and -1 keep the error message.
	 */
	@Override
	public final void onDialogResult(String errorMessage, int errorCode) {
		// For any other code, the player's errorMessage is left unchanged.
		switch (errorCode) {
		case -3: //fall through
		case -1:
			localPlayer.errorMessage = errorMessage;
			break;
		default: 
			break;
		}
	}
	
	
	final Audio472455 localPlayer;
	final AudioItem localItem;
	
}
