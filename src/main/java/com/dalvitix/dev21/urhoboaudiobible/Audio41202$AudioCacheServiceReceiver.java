/*
 * BroadcastReceiver tied to an Audio41202 screen through its activity field; onReceive copies that
 * field into a local and changes no state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41202$AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Audio41202 activity = this.activity;
    }

    Audio41202 activity;
}
