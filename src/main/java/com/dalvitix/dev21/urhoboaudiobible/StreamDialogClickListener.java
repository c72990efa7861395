/*
 * Clears showingTrackInfo on Audio41194 on any click in its dialog; the button id in which is
 * never checked.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class StreamDialogClickListener implements DialogInterface.OnClickListener {
	private final Audio41194 audio;
	
	StreamDialogClickListener(Audio41194 audio) {
		this.audio = audio; 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
