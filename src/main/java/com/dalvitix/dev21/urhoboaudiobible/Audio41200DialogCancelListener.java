/*
 * Clears showingTrackInfo when the dialog is cancelled, matching what the click listener does for
 * a button press.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41200DialogCancelListener implements DialogInterface.OnCancelListener

{

    final Audio41200 activity;



Audio41200DialogCancelListener(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void onCancel(DialogInterface dialog)
{
    activity.showingTrackInfo = false;
}


}
