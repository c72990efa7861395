/*
 * On dialog cancel with a track-info task present, cancels it with interruption, resets track-info
 * state, closes the task and removes dialog 3. Otherwise it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41200CancelDownloadListener implements DialogInterface.OnCancelListener

{

    final Audio41200 activity;



Audio41200CancelDownloadListener(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void onCancel(DialogInterface dialog)
{
    if (activity.trackInfoTask != null)
    {
        activity.trackInfoTask.cancel(true);
        activity.resetTrackInfoState();
        activity.closeTrackInfoTask();
        activity.removeDialog(3);
    }
}


}
