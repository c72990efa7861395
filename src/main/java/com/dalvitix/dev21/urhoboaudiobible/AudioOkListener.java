/*
 * Clears the trackInfoShowing flag on Audio41185 when a dialog button is pressed, whichever button
 * it is.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class AudioOkListener
	implements DialogInterface.OnClickListener
{
	final Audio41185 host;
	
	AudioOkListener(Audio41185 host) {
		this.host = host;
	}
	
	public final void onClick(DialogInterface dlg, int which) {
		host.trackInfoShowing = false;
	}
}
