/*
 * Cancels a running trackInfoTask with interruption when the dialog is cancelled, then resets the
 * track info dialog and fields and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41183LoadCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41183 activity;
	
	Audio41183LoadCancelListener(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no task present, cancelling does nothing further and dialog 3 stays.
		if(activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			activity.prepareTrackInfoDialog();
			activity.clearTrackInfo();
			activity.removeDialog(3);
		}
	}
}
