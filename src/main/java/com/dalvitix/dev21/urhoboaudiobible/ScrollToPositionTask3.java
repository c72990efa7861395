package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

/**
 * Runnable that scrolls an associated ScrollView to the saved track info
 * scroll position
 */
final class ScrollToPositionTask3 implements Runnable {
    final Audio41196 audio;
    final ScrollView scroller;

    ScrollToPositionTask3 (Audio41196 audio, ScrollView scroller) {
        super ();
        this.audio = audio;
        this.scroller = scroller;
    }

    public final void run () {
        // Only the vertical offset is restored. trackInfoScrollY is read when this runs, not when
        // the task is created.
        scroller.scrollTo (0, audio.trackInfoScrollY);
    }

}
