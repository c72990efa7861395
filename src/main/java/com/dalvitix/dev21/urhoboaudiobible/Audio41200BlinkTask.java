/*
 * Toggles the current-time view between visible and invisible on each run, using trackInfoEnabled
 * as the blink phase. It does nothing while the view is null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class Audio41200BlinkTask implements Runnable

{

    final Audio41200 activity;



Audio41200BlinkTask(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void run()
{
    if (activity.currentTimeView != null)
    {
        if (activity.trackInfoEnabled)
        {
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
            activity.currentTimeView.setVisibility(View.INVISIBLE);
        }

        activity.trackInfoEnabled = !activity.trackInfoEnabled;
    }
}


}
