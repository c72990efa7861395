/*
 * Receives the ringtone service's completion and error broadcasts for an Audio41203 screen; both
 * actions are matched, but neither branch does anything, so a result leaves the screen unchanged.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41203$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio41203 activity;

    public Audio41203$SetRingtoneReceiver(Audio41203 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
