/*
 * Runs when the hide animation ends. The message view is hidden, and the head of the shared queue
 * is removed under the queue's lock. If any entries remain, message 12 is sent, so queued messages
 * are shown one at a time.
 */
package com.fenrelio.prism;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the message view, drops the message that was shown and notifies the handler
 * when more messages are queued.
 */
final class HideAnimationListener implements Animation.AnimationListener {

	private Main activity;
	
	HideAnimationListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.findViewById(R.id.hud_message).setVisibility(View.GONE);
		synchronized (activity.messageQueue) {
			activity.messageQueue.remove(0);
			if (! activity.messageQueue.isEmpty()) {
				activity.handler.sendEmptyMessage(
						12);
			}
		}
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
