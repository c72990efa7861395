/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; no info dialog
 * is opened.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41206TrackInfoToastRunnable implements Runnable
{
	final Audio41206 activity;
	
	Audio41206TrackInfoToastRunnable(Audio41206 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
