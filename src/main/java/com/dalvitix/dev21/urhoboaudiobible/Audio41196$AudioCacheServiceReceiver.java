/*
 * Receives cache broadcasts for the audio screen and does nothing with them, because onReceive has
 * an empty body.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41196$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio41196 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}

}
