/*
 * Shows dialog 2 using only what the AudioItem holds: title and path come from the item and the
 * other info fields are blanked, after dialog 3 is closed, the timeout removed and the request
 * cleared.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class Audio472461_TrackInfoFallback implements Runnable {

    Audio472461_TrackInfoFallback(final Audio472461 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoTimeout();
        // Here this call comes before the fields are set, unlike the order used in
        // Audio472461_TrackInfoCallback.
        owner.forgetTrackInfoRequest();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.composeTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    private final Audio472461 owner;
    private final AudioItem item;
}
