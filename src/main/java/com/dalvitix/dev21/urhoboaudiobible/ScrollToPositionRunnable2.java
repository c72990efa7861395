/*
 * Scrolls the given ScrollView to x 0 and y trackInfoScrollY, reading the offset when it runs, not
 * when it is created.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2
    implements Runnable
{

    ScrollToPositionRunnable2(Audio41197 audio41197, ScrollView scrollview1)
    {
        audio = audio41197;
        view = scrollview1;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio41197 audio;
    final ScrollView view;
}
