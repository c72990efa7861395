/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY; the offset is read each time
 * the runnable runs, not when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41206ScrollRunnable implements Runnable
{
	final Audio41206 activity;
	final ScrollView scrollView;
	
	Audio41206ScrollRunnable(Audio41206 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
