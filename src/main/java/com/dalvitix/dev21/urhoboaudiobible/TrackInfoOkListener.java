package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for the dialog button click on the metadata results dialog.
 *
 */
/*package*/ final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio41204 audio;
	
	/*package*/ TrackInfoOkListener(final Audio41204 a) {
		audio = a;
	}
	
	/**
	 * Every button clears the flag; whichButton is not examined.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		audio.showingTrackInfo = false;
	}
}
