/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * track-info fields untouched.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41200TrackInfoToast implements Runnable

{

    final Audio41200 activity;



Audio41200TrackInfoToast(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void run()
{
    activity.removeDialog(3);

    Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
}


}
