/*
 * Clears trackInfoShown on Audio41187 when the dialog this listener is attached to is cancelled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class OnCancelResetListener implements DialogInterface.OnCancelListener 
{
	final Audio41187 activity;	
	
	OnCancelResetListener(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		activity.trackInfoShown = false;
	}

}
