/*
 * Each run flips blinkView between visible and invisible and then inverts audio.blinkOn, so
 * repeated posts make the view alternate. When blinkView is null, nothing changes and the flag
 * stays put.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

/**
 * Runnable that toggles the visibility of the blinking view.
 */
final class BlinkIndicator implements Runnable {

    private final Audio41182 audio;

    BlinkIndicator(Audio41182 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.blinkView != null) {
            if (audio.blinkOn) {
                audio.blinkView.setVisibility(View.VISIBLE);
            } else {
                audio.blinkView.setVisibility(View.INVISIBLE);
            }
            audio.blinkOn = !audio.blinkOn;
        }
    }
}
