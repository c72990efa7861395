/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class UnableToGetInfoRunnable
	implements Runnable
{
	final Audio41186 host;
	
	UnableToGetInfoRunnable(Audio41186 host) {
		this.host = host;
	}
	
	public final void run() {
		host.removeDialog(3);
		Toast.makeText(
			host,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
