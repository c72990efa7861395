/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for an Audio41193 screen,
 * which registers it in onStart; both actions are matched, but neither changes any state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41193$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio41193 audio;

    public Audio41193$SetRingtoneReceiver(Audio41193 activity) {
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
