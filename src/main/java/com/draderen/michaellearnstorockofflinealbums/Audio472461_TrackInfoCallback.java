/*
 * Takes the track info result for one AudioItem: it closes dialog 3, cancels the timeout, fills
 * the owner's info fields, composes them and shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class Audio472461_TrackInfoCallback implements TrackInfoListener {

    Audio472461_TrackInfoCallback(final Audio472461 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removeTrackInfoTimeout();
        // Title and path always come from the item; artist, album and genre come from trackInfo,
        // or are blank when it is null.
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.composeTrackInfo();
        owner.trackInfoShown = true;
        owner.forgetTrackInfoRequest();
        owner.showDialog(2);
    }

    private final Audio472461 owner;
    private final AudioItem item;
}
