/*
 * Does the same for the Audio41197 screen. When the dialog it is attached to is cancelled, it
 * calls cancel(true) on loadTask, runs two screen steps and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener
    implements DialogInterface.OnCancelListener
{

    CancelTaskOnCancelListener(Audio41197 audio41197)
    {
        audio = audio41197;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // With no loadTask, the cancel does nothing here.
        if(audio.loadTask != null)
        {
            audio.loadTask.cancel(true);
            Audio41197.access$5100(audio);
            Audio41197.access$4400(audio);
            audio.removeDialog(3);
        }
    }

    final Audio41197 audio;
}
