package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

/**
 * The runnable to show a toast when unable to get the metadata information for a playlist item.
 *
 */
/*package*/ final class TrackInfoNullRunnable204 implements Runnable {
	final Audio41204 audio;
	
	/*package*/ TrackInfoNullRunnable204(final Audio41204 a) {
		audio = a;
	}
	
	/**
	 * Only removes the progress dialog and shows a long toast. The track fields and
	 * showingTrackInfo are left unchanged.
	 */
	@Override
	public final void run() {
		// Remove the progress dialog.
		audio.removeDialog(3);
		
		// Show a toast indicating the problem.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
