/*
 * Clears trackInfoShown on Audio41187 when a button of its dialog is clicked; which button is
 * ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class OnClickResetListener implements
		DialogInterface.OnClickListener 
{
	final Audio41187 activity;	
	
	OnClickResetListener(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		activity.trackInfoShown = false;
	}

}
