/*
 * On dialog cancel, calls cancel(true) on a pending track info task, runs the activity's prepare
 * and reset steps and removes dialog 3; with no task it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class TrackInfoCancelListener41199 implements DialogInterface.OnCancelListener {
	TrackInfoCancelListener41199(Audio41199 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			Audio41199.prepareTrackInfo(this.activity);
			Audio41199.resetTrackInfo(this.activity);
			this.activity.removeDialog(3);
		}

	}

	final Audio41199 activity;
}
