/*
 * Scrolls the track info view to horizontal zero and the activity's mTrackInfoScrollY, reading
 * that offset only when run.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
	ScrollToEndRunnable(Audio41198 activity, ScrollView trackInfoLayout) {
		this.activity = activity;
		this.trackInfoLayout = trackInfoLayout;
	}

	public final void run() {
		this.trackInfoLayout.scrollTo(0, this.activity.mTrackInfoScrollY);
	}

	final Audio41198 activity;
	final ScrollView trackInfoLayout;
}
