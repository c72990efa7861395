/*
 * Each run shows or hides the current-time view according to cacheRefreshPending and then inverts
 * it, so repeated runs blink the view; with no view the flag is untouched.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.view.View;

final class BlinkRunnableCopy implements Runnable {
    final Audio41196 owner;

    BlinkRunnableCopy(Audio41196 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        if (owner.currentTimeView == null) {
            return;
        }
        if (owner.cacheRefreshPending) {
            owner.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            owner.currentTimeView.setVisibility(View.INVISIBLE);
        }
        owner.cacheRefreshPending = !owner.cacheRefreshPending;
    }
}
