/*
 * Receives looked-up track info for an item. It closes dialog 3, cancels the timeout and sets the
 * owner's title and path from the item. It takes artist, album and year from trackInfo, or uses
 * empty strings when it is null. Unlike TrackInfoDialogRunnable, it resets the request only after
 * setting the fields, then shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio472459 owner;
    final AudioItem item;

    TrackInfoReadyListener(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.removeTrackInfoTimeout();

        owner.trackTitle = item.title;

        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoRequest();
        owner.showDialog(2);
    }
}
