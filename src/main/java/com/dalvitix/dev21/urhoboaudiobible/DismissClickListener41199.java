/*
 * Clears the Audio41199 activity's showingTrackInfo flag when any button of its dialog is clicked;
 * the button index is ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DismissClickListener41199 implements DialogInterface.OnClickListener {
	DismissClickListener41199(Audio41199 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}

	final Audio41199 activity;
}
