/*
 * Receives the ringtone service's RINGTONE_SET and ERROR results. onReceive only compares the
 * action string and changes no state, so neither outcome shows on the screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41183$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio41183 activity;
	
	public Audio41183$SetRingtoneReceiver(Audio41183 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		
		if (!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
		}
	}
}
