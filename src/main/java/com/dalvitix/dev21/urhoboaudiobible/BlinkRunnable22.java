package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkRunnable22 implements Runnable 
{
	final Audio41188 activity;

	BlinkRunnable22(Audio41188 act)
	{
		activity = act;
	}
	
	@Override
	public final void run() 
	{
		// Each run shows or hides currentTimeView, then flips extraFlag so the next run does the opposite.
		if (activity.currentTimeView != null)
		{
			if (activity.extraFlag == true)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);

			activity.extraFlag = !activity.extraFlag;
		}
	}

}
