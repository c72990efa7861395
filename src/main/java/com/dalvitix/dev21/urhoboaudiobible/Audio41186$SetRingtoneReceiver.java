/*
 * Keeps the activity that created it and compares each broadcast's action against the ringtone
 * service's RINGTONE_SET and ERROR actions by exact string match; neither match changes any state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41186$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio41186 activity;

	public Audio41186$SetRingtoneReceiver(final Audio41186 activity) {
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
