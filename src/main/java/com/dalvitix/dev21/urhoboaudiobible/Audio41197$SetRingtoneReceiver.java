/*
 * Listens for the ringtone service's success and error broadcasts for the audio screen, which
 * registers it in onStart and unregisters it in onStop; neither action changes anything on screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41197$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio41197 audio;

    public Audio41197$SetRingtoneReceiver(Audio41197 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // We really don't need to do anything here
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
