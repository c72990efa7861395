/*
 * Clears the activity's trackInfoShown flag when the dialog it listens to is cancelled rather than
 * closed with a button.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41205PlaybackCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41205 activity;
	
	Audio41205PlaybackCancelListener(Audio41205 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.trackInfoShown = false;
	}
}
