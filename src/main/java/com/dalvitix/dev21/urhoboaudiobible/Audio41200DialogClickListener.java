/*
 * Clears showingTrackInfo whatever button is pressed, since the which argument is never read,
 * matching the cancel listener.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41200DialogClickListener implements DialogInterface.OnClickListener

{

    final Audio41200 activity;



Audio41200DialogClickListener(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void onClick(DialogInterface dialog, int which)
{
    activity.showingTrackInfo = false;
}


}
