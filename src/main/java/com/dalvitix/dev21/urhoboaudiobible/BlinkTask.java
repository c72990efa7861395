/*
 * Each run flips the screen's current-time view between visible and invisible, using the screen's
 * handled flag to pick the next state.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time TextView
 */
final class BlinkTask implements Runnable {

    final Audio41197 audio;

    BlinkTask (Audio41197 audio) {
        super ();
        this.audio = audio;
    }

    public final void run () {
        if (audio.timeCurrentView != null) {
            if (audio.handled) {
                audio.timeCurrentView.setVisibility (View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility (View.INVISIBLE);
            }
            // Flipped only when the view exists, so runs while it is null leave the phase
            // unchanged.
            audio.handled = !audio.handled;
        }
    }

}
