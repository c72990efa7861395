package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver class whose activity field is not assigned here. onReceive takes no action.
 */
public class Audio41195$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio41195 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are not acted on here
    }
}
