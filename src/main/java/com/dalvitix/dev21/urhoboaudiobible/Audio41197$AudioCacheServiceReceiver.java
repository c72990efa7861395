/*
 * A broadcast receiver with a field for the audio screen; its onReceive leaves every intent
 * without effect.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41197$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio41197 audio;
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
