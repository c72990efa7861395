/*
 * Each run shows or hides the blinkView of Audio41187, then flips blinkOn so the next run does the
 * opposite. A null blinkView makes the run do nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkRunnable3 implements Runnable 
{
	final Audio41187 activity;

	BlinkRunnable3(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void run() 
	{
		if (activity.blinkView != null)
		{
			if (activity.blinkOn == true)
				activity.blinkView.setVisibility(View.VISIBLE);
			else
				activity.blinkView.setVisibility(View.INVISIBLE);

			activity.blinkOn = !activity.blinkOn;
		}
	}

}
