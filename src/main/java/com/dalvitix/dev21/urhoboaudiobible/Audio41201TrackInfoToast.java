/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast. No track-info
 * field is changed.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class Audio41201TrackInfoToast implements Runnable

{

    final Audio41201 activity;



Audio41201TrackInfoToast(Audio41201 activity)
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
