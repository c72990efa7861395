/*
 * Makes an Audio41193 screen's current-time view visible when userSeeking is set and invisible
 * otherwise, then flips that flag, so repeated runs make the view blink.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class PositionListener implements Runnable {
    PositionListener(Audio41193 audio41193) {
        audio = audio41193;
    }

    @Override
    public final void run() {
        boolean flag = false;
        if (audio.currentTimeView != null) {
            if (audio.userSeeking) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, which hides the text but keeps its
                // layout space.
                audio.currentTimeView.setVisibility(0);
            } else {
                audio.currentTimeView.setVisibility(4);
            }
            Audio41193 audio41193 = audio;
            // userSeeking is inverted on every run, but stays unchanged while currentTimeView is
            // null.
            if (!audio.userSeeking) {
                flag = true;
            }
            audio41193.userSeeking = flag;
        }
    }

    final Audio41193 audio;
}
