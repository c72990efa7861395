package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Back or outside-touch dismissal of the info dialog clears showingTrackInfo.
 */
final class Audio41188DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio41188 audio;

	Audio41188DialogCancelListener(Audio41188 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface di) {
		audio.showingTrackInfo = false;
	}
}
