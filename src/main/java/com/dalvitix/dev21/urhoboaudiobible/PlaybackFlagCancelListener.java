/*
 * When the dialog it is attached to is cancelled, clears showingTrackInfo on the Audio41197
 * screen.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class PlaybackFlagCancelListener
    implements DialogInterface.OnCancelListener
{

    PlaybackFlagCancelListener(Audio41197 audio41197)
    {
        audio = audio41197;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio41197 audio;
}
