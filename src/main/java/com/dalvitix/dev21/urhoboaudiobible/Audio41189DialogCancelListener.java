/*
 * Clears trackInfoShown when the attached dialog is cancelled, so the activity no longer treats it
 * as showing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41189DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio41189 audio;

	Audio41189DialogCancelListener(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface di) {
		audio.trackInfoShown = false;
	}
}
