/*
 * A LinearLayout that sets up its animation when it is built: it reads a duration from its styled
 * attributes, loads the fade animation resource, and holds a listener bound to this panel.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Default in milliseconds, replaced by the styled attribute in the constructor.
     */
    private int animationDuration = 300;
    private boolean isOpen = false;
    private Animation animation = null;
    Animation.AnimationListener animationListener =
            new SlidingPanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute in R.styleable.SlidingPanel. 300 ms is used when it is not
        // set.
        animationDuration = typedArray.getInt(0, 300);
        // A TypedArray must be recycled once it has been read, so the platform can reuse it.
        typedArray.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);

        String message = "SlidingPanel construct isOpen: " + isOpen;
    }
}
