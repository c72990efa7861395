/*
 * On cancel with a track-info task pending, stops that task with interruption, resets dialog and
 * track state, and removes dialog 3; with no task nothing happens.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41188TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio41188 audio;

	Audio41188TaskCancelListener(Audio41188 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface di) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			Audio41188.prepareTrackDialog(audio);
			Audio41188.resetTrackState(audio);
			audio.removeDialog(3);
		}
	}
}
