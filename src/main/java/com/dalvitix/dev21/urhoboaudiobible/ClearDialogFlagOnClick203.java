package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for the dialog button click on the metadata results dialog.
 *
 */
/*package*/ final class ClearDialogFlagOnClick203 implements DialogInterface.OnClickListener {
	final Audio41203 audio;
	
	/*package*/ ClearDialogFlagOnClick203(final Audio41203 a) {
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
