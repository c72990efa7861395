/*
 * Dialog cancel listener that cancels the running track info task, resets the track info state and
 * removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
* Listener that cancels the metadata task.
*
*/
/*package*/ final class CancelTaskOnCancel203 implements DialogInterface.OnCancelListener {
	final Audio41203 audio;
	
	/*package*/ CancelTaskOnCancel203(final Audio41203 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface d) {
		// With no task, canceling the dialog does nothing.
		if (null != audio.trackInfoTask) {
			// Passing true interrupts the task's thread if it is running.
			audio.trackInfoTask.cancel(true);
			Audio41203.updateTrackInfoDialog(audio);
			Audio41203.resetTrackInfo(audio);
			audio.removeDialog(3);
		}
	}
}
