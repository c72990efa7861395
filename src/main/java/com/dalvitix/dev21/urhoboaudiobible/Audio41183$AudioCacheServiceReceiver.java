/*
 * Broadcast receiver whose onReceive does nothing, so any intent delivered to it leaves the
 * activity unchanged.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41183$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio41183 activity;
	
	@Override
	public void onReceive(Context c, Intent intent) {
	}
}
