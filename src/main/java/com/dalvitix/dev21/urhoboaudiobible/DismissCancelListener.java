/*
 * Clears the Audio41199 activity's showingTrackInfo flag when the dialog it listens to is
 * cancelled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	DismissCancelListener(Audio41199 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}

	final Audio41199 activity;
}
