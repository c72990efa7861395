/*
 * Broadcast receiver tied to an Audio41203 screen; its onReceive copies the activity field into a
 * local and has no other effect.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41203$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio41203 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio41203 activity = this.activity;
    }
}
