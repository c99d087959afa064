/*
 * Handles a track-info result for one item: it closes dialog 3 and the timeout, and copies title,
 * artist and album into the activity, using empty strings when the result is null. It takes the
 * name from the item, then shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class Audio472457_TrackInfoCallback implements TrackInfoListener
{
	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.removeTrackInfoTimeout();
		activity.trackLocation = item.path;
		if (trackinfo != null)
		{
			activity.trackTitle = trackinfo.title;
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
		} else
		{
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.trackName = item.title;
		activity.applyTrackInfo();
		activity.trackTextChanged = true;
		activity.forgetTrackInfoRequest();
		activity.showDialog(2);
	}

	Audio472457_TrackInfoCallback(Audio472457 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
