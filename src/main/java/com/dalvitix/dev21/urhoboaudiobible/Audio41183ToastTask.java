/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast when run.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41183ToastTask implements Runnable
{
	final Audio41183 activity;
	
	Audio41183ToastTask(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
