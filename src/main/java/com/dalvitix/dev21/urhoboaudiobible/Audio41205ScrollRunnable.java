/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY; the offset is read each time
 * the runnable runs, not when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41205ScrollRunnable implements Runnable
{
	final Audio41205 activity;
	final ScrollView scrollView;
	
	Audio41205ScrollRunnable(Audio41205 activity, ScrollView scrollView)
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
