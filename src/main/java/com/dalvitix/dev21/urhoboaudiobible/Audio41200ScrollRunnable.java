/*
 * Each time it runs, restores the scroll view's vertical offset from the activity's
 * trackInfoScrollY, keeping x at 0.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class Audio41200ScrollRunnable implements Runnable

{

    final Audio41200 activity;
    final ScrollView scrollView;



Audio41200ScrollRunnable(Audio41200 activity, ScrollView scrollView)
{
    this.activity = activity;
    this.scrollView = scrollView;
}



@Override
public final void run()
{
    scrollView.scrollTo(0, activity.trackInfoScrollY);
}


}
