package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Dismissal through the dialog's button clears showingTrackInfo, the same as a cancel.
 */
final class Audio41188DialogClickListener implements DialogInterface.OnClickListener {
	final Audio41188 audio;

	Audio41188DialogClickListener(Audio41188 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface di, int which) {
		audio.showingTrackInfo = false;
	}
}
