/*
 * Fills the info fields from the item alone, leaving artist, album, genre and comment empty, then
 * shows dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

final class	 Audio472452_TrackInfoFallback implements Runnable {
	final  Audio472452    audio;
	final  AudioItem      item;
	
	Audio472452_TrackInfoFallback(final Audio472452 audio, final AudioItem item) {
		this.audio   = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeTrackInfoTimeout();
		audio.forgetTrackInfoRequest();
		audio.infoTitle     = item.title;
		audio.infoArtist	= "";
		audio.infoAlbum	= "";
		audio.infoGenre   = "";
		audio.infoComment   = "";
		audio.infoPath     = item.path;
		audio.composeTrackInfo();
		// Marked ready only after composeTrackInfo has run.
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
