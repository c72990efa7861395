package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * The runnable for toggling the visibility of the time label.
 *
 */
/*package*/ final class BlinkRunnable204 implements Runnable {
	final Audio41204 audio;

	/*package*/ BlinkRunnable204(final Audio41204 a) {
		audio = a;
	}
	
	/**
	 * Applies the current flag and then flips it, so runs alternate visible and invisible. Does
	 * nothing while the view is null.
	 */
	@Override
	public final void run() {
		if (null != audio.currentTimeView) {
			if (audio.restored) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.restored = !audio.restored;
		}
	}
}
