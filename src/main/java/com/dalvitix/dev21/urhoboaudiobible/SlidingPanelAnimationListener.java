package com.dalvitix.dev21.urhoboaudiobible;

import android.view.animation.Animation;

/**
 * The listener of a SlidingPanel's fade animation. The panel keeps its open state to itself, so the
 * listener has nothing to change when the fade starts, repeats or ends.
 */
final class SlidingPanelAnimationListener implements Animation.AnimationListener {

    final SlidingPanel panel;

    SlidingPanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
