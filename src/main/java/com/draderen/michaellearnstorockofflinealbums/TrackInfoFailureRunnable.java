/*
 * Closes progress dialog 3 and shows a long toast with the unable-to-get-track-info text, without
 * opening track dialog 2.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio472455 mp;
	
	
	TrackInfoFailureRunnable(Audio472455 player) {
		mp = player;
	}
	
	
	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		//close the progress dialog (id 3)
		mp.removeDialog(3);
		Toast.makeText(mp, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
