/*
 * Clears trackInfoShown whenever a button of the attached dialog is clicked, the same as a cancel
 * does.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41189DialogClickListener implements DialogInterface.OnClickListener {
	final Audio41189 audio;

	Audio41189DialogClickListener(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface di, int which) {
		audio.trackInfoShown = false;
	}
}
