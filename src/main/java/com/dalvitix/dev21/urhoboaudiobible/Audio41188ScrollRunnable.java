/*
 * When run, scrolls the given ScrollView back to the saved vertical offset audio.trackInfoScrollY,
 * keeping the horizontal offset at 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41188ScrollRunnable implements Runnable {
	final ScrollView view;
	final Audio41188 audio;

	Audio41188ScrollRunnable(Audio41188 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}

}
