package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
* Listener for the cancel action on the metadata results dialog.
*
*/
/*package*/ final class ClearDialogFlagOnCancel203 implements DialogInterface.OnCancelListener {
	final Audio41203 audio;
	
	/*package*/ ClearDialogFlagOnCancel203(final Audio41203 a) {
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
