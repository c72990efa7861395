/*
 * On cancel of its dialog, cancels any running trackInfoTask with interruption, clears the fields,
 * ends the task and removes dialog 3; with no task it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class StreamTaskCancelListener implements DialogInterface.OnCancelListener {
	private final Audio41194 audio;
	
	StreamTaskCancelListener(Audio41194 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);							
			Audio41194.clearTrackInfoFields(audio);
			Audio41194.endTrackInfoTask(audio);
			audio.removeDialog(3);
		}
	}
}
