/*
 * Clears the isTrackInfoShown flag on Audio41186 when a dialog button is pressed, whichever button
 * it is.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class AudioInfoOkListener
	implements DialogInterface.OnClickListener
{
	final Audio41186 host;
	
	AudioInfoOkListener(Audio41186 host) {
		this.host = host;
	}
	
	public final void onClick(DialogInterface dlg, int which) {
		host.isTrackInfoShown = false;
	}
}
