/*
 * Decides home-as-up once and caches it: the result is true unless option is "none" and no parent
 * is found; later calls ignore their arguments.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Activity;

public final class HomeUpChecker	{
	private boolean checked;
	private boolean useHomeAsUp;
	
	public final boolean shouldUseHomeAsUp(Activity requester, String option) {
		if (!checked) {
			String tag = "shouldUseHomeAsUp called from " + requester;
			useHomeAsUp = !"none".equals(option) || ActionBarHelper.findParent(requester) != null; 
			checked = true;
		}
		
		return useHomeAsUp;
	}
}
