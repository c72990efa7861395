/*
 * Clears showingTrackInfo on any button click in the attached dialog, whichever button `which`
 * names.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41183ClickListener implements DialogInterface.OnClickListener
{
	final Audio41183 activity;
	
	Audio41183ClickListener(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}
}
