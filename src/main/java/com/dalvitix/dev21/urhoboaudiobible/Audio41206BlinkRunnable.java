/*
 * Each run applies the current blinkVisible value to blinkView and then flips the flag, so runs
 * alternate visible and invisible.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class Audio41206BlinkRunnable implements Runnable
{
	final Audio41206 activity;
	
	Audio41206BlinkRunnable(Audio41206 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// While blinkView is null, the flag is left unchanged; the runnable never posts itself
		// again.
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
