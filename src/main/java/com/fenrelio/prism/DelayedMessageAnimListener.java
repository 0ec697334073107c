/*
 * Posts message 13 on the activity's handler with a 3000 ms delay at the end of each animation it
 * is attached to. The handler field is read at that moment, not at construction.
 */
package com.fenrelio.prism;

import android.view.animation.Animation;

/**
 * Animation listener that notifies the handler three seconds after the animation ends.
 */
final class DelayedMessageAnimListener implements Animation.AnimationListener {
	
	// Parent activity.
	private Main activity;
	
	DelayedMessageAnimListener(Main context) {
		this.activity = context;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.handler.sendEmptyMessageDelayed(13, 3000);
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
