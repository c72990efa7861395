/*
 * On cancel of its dialog, cancels any running Audio41193 trackInfoTask with interruption, clears
 * the fields, ends the task and removes dialog 3; with no task it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	private final Audio41193 audio;
	
	TaskCancelListener(Audio41193 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);							
			Audio41193.clearTrackInfoFields(audio);
			Audio41193.endTrackInfoTask(audio);
			audio.removeDialog(3);
		}
	}
}
