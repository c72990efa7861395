/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info. No track-info fields are
 * changed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable 
{	
	final Audio41187 activity;
	
	TrackInfoFailureToast(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
