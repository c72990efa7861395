/*
 * Each run shows or hides the activity's blinkView according to blinkVisible and then inverts that
 * flag, so repeated runs alternate; a null view skips the run entirely.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class Audio41205BlinkRunnable implements Runnable
{
	final Audio41205 activity;
	
	Audio41205BlinkRunnable(Audio41205 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if (activity.blinkView != null)
		{
			if (activity.blinkVisible)
			{
				activity.blinkView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = (!activity.blinkVisible);
		}
	}
}
