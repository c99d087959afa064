package com.draderen.michaellearnstorockofflinealbums;

final class ShowTrackDialogRunnable implements Runnable {
	
	final Audio472455 mp;
	final AudioItem item;
	
	
	ShowTrackDialogRunnable(Audio472455 player, final AudioItem item) {
		mp = player;
		this.item = item;
	}
	
	
	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		//close the progress dialog (id 3)
		mp.removeDialog(3);
		mp.removeTrackInfoTimeout();
		mp.forgetTrackInfoRequest();
		mp.trackTitle = item.title;
		//no track info available
		mp.trackArtist = "";
		mp.trackAlbum = "";
		mp.trackYear = "";
		mp.trackNotes = "";
		mp.trackDescription = item.description;
		mp.updateTrackDetails();
		mp.newTrackDialogNeeded = true;
		//show the track dialog (id 2)
		mp.showDialog(2);
	}
	
}
