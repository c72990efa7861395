/*
 * Receives SetRingtoneService result broadcasts for the activity; onReceive compares the action
 * with the RINGTONE_SET and ERROR actions and changes no state of the activity.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for SetRingtoneService results; the activity registers it in onStart and unregisters it
 * in onStop.
 */
public class Audio41202$SetRingtoneReceiver extends BroadcastReceiver {

    public Audio41202$SetRingtoneReceiver(final Audio41202 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Activity passed to the constructor; onReceive does not read it.
     */
    final Audio41202 activity;
}
