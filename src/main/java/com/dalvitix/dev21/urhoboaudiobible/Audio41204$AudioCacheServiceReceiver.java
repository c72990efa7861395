/*
 * Broadcast receiver tied to an Audio41204 screen through its package-visible audio field;
 * receiving a broadcast changes no state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41204$AudioCacheServiceReceiver extends BroadcastReceiver{

	Audio41204 audio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
	
}
