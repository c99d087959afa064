/*
 * Fills the activity's track fields for an item without reading its tags: dialog 3, the pending
 * time-out and the request are dropped, title, artist, album and comment are blanked, and dialog 2
 * is shown.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class Audio472457_TrackInfoFallback implements Runnable
{
	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.removeTrackInfoTimeout();
		activity.forgetTrackInfoRequest();
		activity.trackLocation = item.path;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackName = item.title;
		activity.applyTrackInfo();
		activity.trackTextChanged = true;
		activity.showDialog(2);
	}

	Audio472457_TrackInfoFallback(Audio472457 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
