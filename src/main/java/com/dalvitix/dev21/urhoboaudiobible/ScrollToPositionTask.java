/*
 * Scrolls the given ScrollView back to the player's saved trackInfoScrollY, with x fixed at 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollToPositionTask
	implements Runnable
{
	final Audio41185 player;
	final ScrollView scroller;
	
	ScrollToPositionTask(Audio41185 player, ScrollView scroller) {
		this.player = player;
		this.scroller = scroller;
	}
	
	public final void run() {
		scroller.scrollTo(0, player.trackInfoScrollY);
	}
}
