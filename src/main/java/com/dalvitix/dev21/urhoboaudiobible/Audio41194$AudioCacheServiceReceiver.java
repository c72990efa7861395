/*
 * Broadcast receiver that holds an Audio41194 field; its onReceive only copies that field into a
 * local and acts on nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41194$AudioCacheServiceReceiver extends
		BroadcastReceiver
{

	Audio41194 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio41194 activity = this.activity;
	}
}
