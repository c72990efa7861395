/*
 * Flips the current-time view between visible and invisible on each run, inverting stateFlag so
 * that calls alternate; with no view the run does nothing and the flag stays.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
    final Audio41195 owner;

    BlinkRunnable4(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        if (owner.currentTimeView == null) {
            return;
        }
        if (owner.stateFlag) {
            owner.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            owner.currentTimeView.setVisibility(View.INVISIBLE);
        }
        owner.stateFlag = !owner.stateFlag;
    }
}
