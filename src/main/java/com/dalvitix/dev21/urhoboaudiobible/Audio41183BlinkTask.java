/*
 * Each run shows or hides the activity's current-time view according to optionalFlag and then
 * inverts the flag, so repeated runs make it blink. Nothing changes while the view is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class Audio41183BlinkTask implements Runnable
{
	final Audio41183 activity;
	
	Audio41183BlinkTask(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void run()
	{
		if(activity.currentTimeView != null)
		{
			if(activity.optionalFlag == true)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			activity.optionalFlag = !activity.optionalFlag;
		}
	}
}
