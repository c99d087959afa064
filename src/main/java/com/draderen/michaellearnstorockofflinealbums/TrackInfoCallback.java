/*
 * Handles a track-info reply for one AudioItem: it closes progress dialog 3, fills the player's
 * track fields from the item and the reply, and then shows track dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio472455 mp;
	final AudioItem item;
	
	
	TrackInfoCallback(Audio472455 player, final AudioItem item) {
		mp = player;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		//close the progress dialog (id 3)
		mp.removeDialog(3);
		mp.removeTrackInfoTimeout();
		mp.trackTitle = item.title;
		// A null reply clears artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			mp.trackArtist = info.artist;
			mp.trackAlbum = info.album;
			mp.trackYear = info.year;
		}
		else {
			mp.trackArtist = "";
			mp.trackAlbum = "";
			mp.trackYear = "";
		}
		mp.trackNotes = "";
		mp.trackDescription = item.description;
		mp.updateTrackDetails();
		mp.newTrackDialogNeeded = true;
		mp.forgetTrackInfoRequest();
		//show the track dialog (id 2)
		mp.showDialog(2);
	}
	
}
