/*
 * Listens for the ringtone service's result broadcasts, RINGTONE_SET and ERROR, for the audio
 * screen. It recognises both by action string, but neither changes anything on the screen passed
 * to its constructor.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41196$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio41196 activity;
	
	public Audio41196$SetRingtoneReceiver(Audio41196 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Ringtone was set; nothing to update.
		} else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
			// Setting the ringtone failed; nothing to update.
		}
	}
}
