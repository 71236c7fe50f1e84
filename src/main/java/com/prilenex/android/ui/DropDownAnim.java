/*
 * Animation that, on each frame, sets the view's layout height to the target height scaled by the
 * interpolated time and asks for a new layout. Going up, the scale runs from 1 down to 0, so the
 * view ends with height 0.
 */
package com.prilenex.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from 0 to targetHeight (down) or from targetHeight to 0. The
 * view's visibility is left to the caller's animation listener.
 */
public class DropDownAnim extends Animation {

	private final View view;
	private final int targetHeight;
	private final boolean down;

	public DropDownAnim(View view, int targetHeight, boolean down) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.down = down;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For a target of 200 at interpolatedTime 0.25, down gives 50 px and up gives 150 px; the
		// cast truncates toward zero.
		float fraction = down ? interpolatedTime : 1 - interpolatedTime;
		view.getLayoutParams().height = (int) (targetHeight * fraction);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Reports that the animation changes the view's bounds, which the height change above
		// does.
		return true;
	}
}
