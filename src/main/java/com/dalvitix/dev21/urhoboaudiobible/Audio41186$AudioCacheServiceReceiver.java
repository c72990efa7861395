/*
 * Receives a broadcast and only copies its activity reference into a local, taking no other action
 * on the intent.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41186$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio41186 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Audio41186 activity = this.activity;
	}
}
