/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for an Audio41181, which
 * registers it in onStart and unregisters it in onStop; onReceive reads the action but changes no
 * state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41181$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio41181 activity;

   public Audio41181$SetRingtoneReceiver(Audio41181 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
      }
   }
}
