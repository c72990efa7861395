/*
 * Each run makes the current-time view VISIBLE when pendingAutoPlay is true and INVISIBLE (layout
 * space kept) otherwise, so successive runs make it blink. Nothing here reposts the runnable, so
 * the caller must schedule each run.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class BlinkRunnable implements Runnable {
    BlinkRunnable(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void run() {
        boolean flag = false;
        if (audio.timeCurrentView != null) {
            if (audio.pendingAutoPlay) {
                audio.timeCurrentView.setVisibility(0);
            } else {
                audio.timeCurrentView.setVisibility(4);
            }
            Audio41180 remoteplayAudio = audio;
            // pendingAutoPlay is inverted on every run, but stays unchanged while timeCurrentView is
            // null.
            if (!audio.pendingAutoPlay) {
                flag = true;
            }
            remoteplayAudio.pendingAutoPlay = flag;
        }
    }

    final Audio41180 audio;
}
