/*
 * When its dialog is cancelled, calls cancel(true) on the pending track-info task, clears the
 * track-info and metadata task references and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41206TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41206 activity;
	
	Audio41206TaskCancelListener(Audio41206 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no track-info task set, the cancel does nothing.
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			activity.clearTrackInfoTask();
			activity.clearMetadataTask();
			activity.removeDialog(3);
		}
	}
}
