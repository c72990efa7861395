/*
 * Clears showingTrackInfo on Audio41194 when the dialog this listener is attached to is cancelled
 * rather than closed by a button.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class StreamDialogCancelListener implements DialogInterface.OnCancelListener {
	private final Audio41194 audio;
	
	StreamDialogCancelListener(Audio41194 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
