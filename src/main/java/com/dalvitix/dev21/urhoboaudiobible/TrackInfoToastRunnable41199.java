/*
 * Removes dialog 3 from the Audio41199 screen first, then shows a long toast saying the track info
 * could not be read.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class TrackInfoToastRunnable41199 implements Runnable {
	TrackInfoToastRunnable41199(Audio41199 activity) {
		this.activity = activity;
	}

	public final void run() {
		this.activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio41199 activity;
}
