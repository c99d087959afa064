/*
 * Runs when reading a track's tags fails, after the lookup has cleared its time-out and request:
 * it removes progress dialog 3 and shows a long toast.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.widget.Toast;

final class	 Audio472452_TrackInfoFailure implements Runnable {
	final  Audio472452   audio;
	
	Audio472452_TrackInfoFailure(final Audio472452 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
