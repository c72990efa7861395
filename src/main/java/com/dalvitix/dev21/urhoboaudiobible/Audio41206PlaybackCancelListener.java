package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Resets trackInfoShown when the dialog is cancelled rather than closed with a button.
 */
final class Audio41206PlaybackCancelListener implements DialogInterface.OnCancelListener
{
	final Audio41206 activity;
	
	Audio41206PlaybackCancelListener(Audio41206 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.trackInfoShown = false;
	}
}
