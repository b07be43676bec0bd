/*
 * Animation listener whose only effect is to make the given view visible when the animation
 * begins. The end and repeat callbacks do nothing, so the view stays shown afterwards.
 */
package com.zenvevia;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows its ripple, invisible in the layout, once the ripple's animation starts.
 */
public class RippleListener implements Animation.AnimationListener {
    private final View mRipple;

    public RippleListener(View ripple) {
        this.mRipple = ripple;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mRipple.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
