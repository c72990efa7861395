/*
 * Clears the activity's trackInfoShown flag when any button of the dialog it listens to is
 * clicked; which button was pressed is ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41205DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio41205 activity;
	
	Audio41205DialogClickListener(Audio41205 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.trackInfoShown = false;
	}
}
