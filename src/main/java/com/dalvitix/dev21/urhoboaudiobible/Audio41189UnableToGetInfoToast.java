/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41189UnableToGetInfoToast implements Runnable {
	final Audio41189 audio;

	Audio41189UnableToGetInfoToast(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
