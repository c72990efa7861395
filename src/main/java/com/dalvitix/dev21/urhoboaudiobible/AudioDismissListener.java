/*
 * Clears the trackInfoShowing flag on Audio41185 whenever the dialog is cancelled, so the host
 * stops treating track info as shown.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class AudioDismissListener
	implements DialogInterface.OnCancelListener
{
	final Audio41185 host;
	
	AudioDismissListener(Audio41185 host) {
		this.host = host;
	}
	
	public final void onCancel(DialogInterface dialog) {
		host.trackInfoShowing = false;
	}	
}
