/*
 * Scrolls the given ScrollView to x 0 and to trackInfoScrollY, which is read when the runnable
 * runs, not when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable 
{
	final Audio41187 activity;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable(Audio41187 act, ScrollView scroll)
	{
		activity = act;
		scrollView = scroll;
	}
	
	@Override
	public final void run() 
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
