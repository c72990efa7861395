/*
 * Listens for the ringtone service's success and error broadcasts for Audio41194, which registers
 * it in onStart and unregisters it in onStop; neither branch changes the screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41194$SetRingtoneReceiver extends
		BroadcastReceiver
{

	final Audio41194 activity;

	public Audio41194$SetRingtoneReceiver(Audio41194 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
