/*
 * Scrolls the track info view to the owner's saved vertical offset, reading trackInfoScrollY when
 * it runs rather than when it is built.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {
    final Audio41195 owner;
    final ScrollView scrollView;

    ScrollRunnable3(Audio41195 audio, ScrollView view) {
        owner = audio;
        scrollView = view;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
