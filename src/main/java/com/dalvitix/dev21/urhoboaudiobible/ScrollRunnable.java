/*
 * Scrolls the given ScrollView to the screen's trackInfoScrollY with x at 0. The offset is read
 * when the runnable runs, not when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    ScrollRunnable(Audio41180 remoteplayAudio, ScrollView scrollview) {
        audio = remoteplayAudio;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio41180 audio;
    final ScrollView scrollView;
}
