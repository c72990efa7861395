/*
 * Receives the ringtone service's result broadcasts for the screen that registers it in onStart,
 * telling the RINGTONE_SET and ERROR actions apart.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41184$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Screen that created and registered this receiver.
	 */
	final Audio41184 activity;

	public Audio41184$SetRingtoneReceiver(final Audio41184 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
