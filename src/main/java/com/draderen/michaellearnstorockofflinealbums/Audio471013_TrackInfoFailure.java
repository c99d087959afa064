/*
 * Failure step of a track info lookup, run after the lookup has cleared its time-out and request.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.widget.Toast;

final class  Audio471013_TrackInfoFailure implements Runnable  {
    final  Audio471013   audio;
    
    Audio471013_TrackInfoFailure(final Audio471013 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Closes the progress dialog that showTrackInfo opened before the lookup started.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
