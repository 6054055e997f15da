/*
 * Listens to an animation and sets its view to GONE when the animation ends, so a view animated
 * out no longer takes space; start and repeat do nothing.
 */
package com.soltenia.speedx.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides its view (GONE) when the animation ends.
 */
public class HideAfterAnimation implements Animation.AnimationListener {

	private final View view;

	public HideAfterAnimation(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}
}
