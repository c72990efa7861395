package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

/**
 * Scrolls the given ScrollView vertically to the trackInfoScrollY stored on Audio41193, with the
 * horizontal offset fixed at 0.
 */
final class ScrollToPositionTask2 implements Runnable {
	private final Audio41193 audio;
	private final ScrollView view;
	
	ScrollToPositionTask2(Audio41193 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}
}
