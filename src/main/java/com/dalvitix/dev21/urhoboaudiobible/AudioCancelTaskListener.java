/*
 * Handles cancelling the dialog: a running track-info task on Audio41185 is cancelled, the host's
 * task and info state cleared, and dialog 3 removed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class AudioCancelTaskListener
	implements DialogInterface.OnCancelListener
{
	final Audio41185 host;
	
	AudioCancelTaskListener(Audio41185 host) {
		this.host = host;
	}
	
	public final void onCancel(DialogInterface dlg) {
		// Without a task the cancel does nothing, so dialog 3 is left in place.
		if (host.trackInfoTask != null) {
			host.trackInfoTask.cancel(true);
			host.clearTrackInfoTask();
			host.resetTrackInfo();
			host.removeDialog(3);
		}
	}	
}
