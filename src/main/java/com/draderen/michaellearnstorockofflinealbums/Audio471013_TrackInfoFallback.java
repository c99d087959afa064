package com.draderen.michaellearnstorockofflinealbums;

final class  Audio471013_TrackInfoFallback implements Runnable  {
    final  Audio471013    audio;
    final  AudioItem      item;
    
    Audio471013_TrackInfoFallback(final Audio471013 audio, final AudioItem item) {
        this.audio   = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same sequence as the track info callback, except that every field except title and path
        // is empty.
        audio.removeDialog(3);
        Audio471013.access$5300(audio);
        Audio471013.access$5500(audio);
        audio.infoTitle     = item.title;
        audio.infoArtist    = "";
        audio.infoAlbum    = "";
        audio.infoGenre   = "";
        audio.infoComment   = "";
        audio.infoPath     = item.path;
        Audio471013.access$5100(audio);
        // infoReady is set only after every info field has a value.
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
