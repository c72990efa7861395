/*
 * Scrolls the given ScrollView back to the host's saved trackInfoScrollY, with x fixed at 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class InfoScrollRunnable
	implements Runnable
{
	final Audio41186 host;
	final ScrollView scroller;
	
	InfoScrollRunnable(Audio41186 host, ScrollView scroller) {
		this.host = host;
		this.scroller = scroller;
	}
	
	public final void run() {
		scroller.scrollTo(0, host.trackInfoScrollY);
	}
}
