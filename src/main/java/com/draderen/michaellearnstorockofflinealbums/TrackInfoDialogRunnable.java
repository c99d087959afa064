/*
 * Shows track details taken from the playlist item alone: it closes dialog 3, clears the pending
 * track-info timeout and request, sets the owner's title and path from the item with empty artist,
 * album, year and comment, then shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class TrackInfoDialogRunnable implements Runnable
{
    final Audio472459 owner;
    final AudioItem item;

    TrackInfoDialogRunnable(final Audio472459 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removeTrackInfoTimeout();
        owner.resetTrackInfoRequest();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
