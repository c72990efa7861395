/*
 * Receives the ringtone service's result broadcasts for an Audio41204 screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41204$SetRingtoneReceiver extends BroadcastReceiver {
        final Audio41204 audio;

        public Audio41204$SetRingtoneReceiver(Audio41204 audio) {
            this.audio = audio;
        }

        /**
         * The action is compared with the RINGTONE_SET and ERROR names, but neither outcome
         * changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
