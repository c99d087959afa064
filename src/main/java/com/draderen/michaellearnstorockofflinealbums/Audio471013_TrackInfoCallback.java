/*
 * Fills the activity's info fields for one audio item from the track details it receives, then
 * composes the text and shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class  Audio471013_TrackInfoCallback implements TrackInfoListener  {
    final  Audio471013    audio;
    final  AudioItem      item;
    
    Audio471013_TrackInfoCallback(final Audio471013 audio, final AudioItem item) {
        this.audio   = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.removeTrackInfoTimeout();
        // The title and path always come from the item, never from the track details.
        audio.infoTitle = item.title;
        // When no details arrive, artist, album and genre are set to empty strings.
        if (trackInfo != null) {
            audio.infoArtist    = trackInfo.artist;
            audio.infoAlbum    = trackInfo.album;
            audio.infoGenre   = trackInfo.genre;
        }
        else {
            audio.infoArtist    = "";
            audio.infoAlbum    = "";
            audio.infoGenre   = "";
        }
        audio.infoComment   = "";
        audio.infoPath     = item.path;
        audio.composeTrackInfo();
        audio.infoReady = true;
        audio.forgetTrackInfoRequest();
        audio.showDialog(2);
    }
}
