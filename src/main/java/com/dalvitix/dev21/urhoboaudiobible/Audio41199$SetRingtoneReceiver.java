package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The broadcast listener for the ringtone service */
public class Audio41199$SetRingtoneReceiver extends BroadcastReceiver {

    /** The associated activity */
    final Audio41199 activity;

    /** Class Constructor */
    public Audio41199$SetRingtoneReceiver(Audio41199 activity) {
        super();
        this.activity = activity;
    }

    /** Nothing is shown for either result */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The success and error broadcasts are both accepted, and neither produces a visible
        // result.
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
