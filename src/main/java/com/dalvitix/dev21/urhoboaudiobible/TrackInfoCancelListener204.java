package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
* Listener for the cancel action on the metadata results dialog.
*
*/
/*package*/ final class TrackInfoCancelListener204 implements DialogInterface.OnCancelListener {
	final Audio41204 audio;
	
	/*package*/ TrackInfoCancelListener204(final Audio41204 a) {
		audio = a;
	}
	
	/**
	 * Cancelling clears showingTrackInfo, as a button click does, so both exits leave it false.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
