package com.oblazo.wandcam.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

//******************************************************************************

public class FadeAnimator {

	// Execute a fade-in effect on View
	static public void fadeIn(final View view, int duration, final Runnable onEnd) {

		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// onEnd must not be null; it runs once the fade finishes.
				onEnd.run();
			}
		};

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		// The fade starts slowly and speeds up toward the end.
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		animation.setAnimationListener(animationListener);
		// Made visible before the start, because a view left GONE by fadeOut may not be drawn, and
		// an animation starts only when its view is drawn.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	//**************************************************************************

	// Execute a fade-out effect on View
	static public void fadeOut(final View view, int duration, final Runnable onEnd) {

		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without a fill-after, the view would snap back to full alpha when the animation
				// ends. Hiding it here prevents that.
				view.setVisibility(View.GONE);
				onEnd.run();
			}
		};

		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		animation.setAnimationListener(animationListener);
		view.startAnimation(animation);
	}

}
