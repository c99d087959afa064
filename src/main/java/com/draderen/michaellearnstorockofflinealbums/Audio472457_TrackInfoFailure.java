/*
 * Runnable that closes dialog 3 on its activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.draderen.michaellearnstorockofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoFailure implements Runnable
{
	final Audio472457 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio472457_TrackInfoFailure(Audio472457 activity)
	{
		this.activity = activity;
	}
}
