/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41183CancelListener implements DialogInterface.OnCancelListener
{
	final Audio41183 activity;
	
	Audio41183CancelListener(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
