/*
 * Scrolls the given ScrollView vertically to the activity's trackInfoScrollY when run.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41183ScrollTask implements Runnable
{
	final Audio41183 activity;
	final ScrollView scrollView;
	
	Audio41183ScrollTask(Audio41183 a, ScrollView s)
	{
		activity = a;
		scrollView = s;
	}
	
	@Override
	public final void run()
	{
		// The offset is read at run time, so a value saved after construction is still used.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
