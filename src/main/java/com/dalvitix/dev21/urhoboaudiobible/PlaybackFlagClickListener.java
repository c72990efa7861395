/*
 * On a click of any button of its dialog, clears showingTrackInfo on the Audio41197 screen,
 * whatever the button index.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class PlaybackFlagClickListener
    implements DialogInterface.OnClickListener
{

    PlaybackFlagClickListener(Audio41197 audio41197)
    {
        audio = audio41197;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    final Audio41197 audio;
}
