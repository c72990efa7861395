/*
 * On a click of any button of its dialog (the button index is ignored), clears mShowingTrackInfo.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogClickFlagListener
    implements android.content.DialogInterface.OnClickListener
{

    DialogClickFlagListener(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.mShowingTrackInfo = false;
    }

    final Audio41198 audio;
}
