package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * Each run flips the current-time view, so repeated posts make it blink. It does nothing while the
 * view is null.
 */
final class Audio41201BlinkTask implements Runnable

{

    final Audio41201 activity;



Audio41201BlinkTask(Audio41201 activity)
{
    this.activity = activity;
}



@Override
public final void run()
{
    if (activity.timeCurrentView != null)
    {
        if (activity.playbackRequested)
        {
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
        else
        {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
        }

        // playbackRequested flips after the visibility is set, so the next run shows the opposite
        // state.
        activity.playbackRequested = !activity.playbackRequested;
    }
}


}
