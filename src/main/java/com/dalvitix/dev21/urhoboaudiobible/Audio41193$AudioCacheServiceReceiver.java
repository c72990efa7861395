/*
 * Broadcast receiver that holds a reference to an Audio41193 screen; its onReceive takes no action
 * on any intent it gets.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41193$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio41193 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
