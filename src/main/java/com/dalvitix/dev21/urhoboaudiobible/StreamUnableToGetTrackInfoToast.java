/*
 * Removes dialog 3 from Audio41194 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class StreamUnableToGetTrackInfoToast implements Runnable {
	private final Audio41194 audio;
	
	StreamUnableToGetTrackInfoToast(Audio41194 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
