/*
 * On cancel with a track-info task pending, stops that task with interruption, resets dialog and
 * track state, and removes dialog 3; with no task nothing happens.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41189TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio41189 audio;

	Audio41189TaskCancelListener(Audio41189 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface di) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			Audio41189.prepareTrackDialog(audio);
			Audio41189.resetTrackState(audio);
			audio.removeDialog(3);
		}
	}
}
