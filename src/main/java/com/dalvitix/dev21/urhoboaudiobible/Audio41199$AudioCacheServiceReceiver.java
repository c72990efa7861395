/*
 * Broadcast receiver that keeps a reference to an Audio41199 activity; onReceive copies that field
 * into a local and does nothing else.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive broadcasts from the cache service
 */
public class Audio41199$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio41199 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Audio41199 activity = this.activity;
    }
}
