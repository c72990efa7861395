package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.ScrollView;

/**
 * Runnable for scrolling a view to the saved vertical offset.
 */
final class ScrollToPositionAlt implements Runnable {

    private final Audio41182 audio;
    private final ScrollView scrollView;

    ScrollToPositionAlt(Audio41182 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    /**
     * The horizontal offset is always 0; only the saved vertical scrollOffset is restored.
     */
    @Override
    public void run() {
        scrollView.scrollTo(0, audio.scrollOffset);
    }
}
