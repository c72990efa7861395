/*
 * Clears showingTrackInfo on Audio41193 when the dialog this listener is attached to is cancelled
 * rather than closed by a button.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	private final Audio41193 audio;
	
	DialogCancelListener2(Audio41193 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
