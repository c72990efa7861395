/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
 * started; onReceive reads and compares the action but changes no screen state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41195$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio41195 activity;

    public Audio41195$SetRingtoneReceiver(Audio41195 audio) {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
        }
    }
}
