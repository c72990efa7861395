/*
 * Clears showingTrackInfo on Audio41193 on any click in its dialog, whatever button id arrives in
 * which.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	private final Audio41193 audio;
	
	DialogClickListener(Audio41193 audio) {
		this.audio = audio; 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
