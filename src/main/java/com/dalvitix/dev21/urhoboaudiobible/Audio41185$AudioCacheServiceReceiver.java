/*
 * Broadcast receiver tied to the player screen through a package-visible activity field; no
 * constructor sets it, so it starts null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41185$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio41185 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Audio41185 activity = this.activity;
	}
}
