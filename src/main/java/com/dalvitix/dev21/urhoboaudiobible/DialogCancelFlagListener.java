/*
 * When the dialog it is attached to is cancelled, clears mShowingTrackInfo so the activity no
 * longer treats track info as shown.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogCancelFlagListener
    implements android.content.DialogInterface.OnCancelListener
{

    DialogCancelFlagListener(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.mShowingTrackInfo = false;
    }

    final Audio41198 audio;
}
