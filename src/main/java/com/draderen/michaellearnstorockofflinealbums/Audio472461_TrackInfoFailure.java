/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.widget.Toast;

final class Audio472461_TrackInfoFailure implements Runnable {

    Audio472461_TrackInfoFailure(final Audio472461 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio472461 owner;
}
