/*
 * Receives the ringtone service's replies for the Audio41201 screen it was built with; onStart
 * registers it for the RINGTONE_SET and ERROR actions, onStop unregisters it, and onReceive
 * compares the action with those two names.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41201$SetRingtoneReceiver extends BroadcastReceiver {

    public Audio41201$SetRingtoneReceiver(final Audio41201 activity) {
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

    final Audio41201 activity;
}
