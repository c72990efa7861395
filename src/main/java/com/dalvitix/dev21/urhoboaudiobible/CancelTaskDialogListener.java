/*
 * When the dialog it is attached to is cancelled, calls cancel(true) on the activity's
 * mTrackInfoLoader, runs two activity steps and removes dialog 3. If no loader is set, nothing
 * happens at all.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class CancelTaskDialogListener
    implements android.content.DialogInterface.OnCancelListener
{

    CancelTaskDialogListener(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.mTrackInfoLoader != null)
        {
            audio.mTrackInfoLoader.cancel(true);
            // The helper steps run after the cancel and before the dialog is removed.
            Audio41198.access$5100(audio);
            Audio41198.access$4400(audio);
            audio.removeDialog(3);
        }
    }

    final Audio41198 audio;
}
