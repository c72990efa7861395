/*
 * Broadcast receiver holding an Audio41181 reference; its onReceive takes no action on any
 * broadcast.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41181$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio41181 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
   }
}
