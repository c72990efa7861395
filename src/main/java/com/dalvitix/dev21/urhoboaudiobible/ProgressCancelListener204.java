/*
 * Cancels an Audio41204 screen's track-info task when its progress dialog is cancelled, then calls
 * updateTrackInfoDialog and resetTrackInfo and removes dialog 3; with no task set, nothing
 * happens.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
* Listener that cancels the metadata task.
*
*/
/*package*/ final class ProgressCancelListener204 implements DialogInterface.OnCancelListener {
	final Audio41204 audio;
	
	/*package*/ ProgressCancelListener204(final Audio41204 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface d) {
		if (null != audio.trackInfoTask) {
			audio.trackInfoTask.cancel(true);
			Audio41204.updateTrackInfoDialog(audio);
			Audio41204.resetTrackInfo(audio);
			audio.removeDialog(3);
		}
	}
}
