/*
 * Reports the end of an achievement unlock request to the activity, treating failure and success
 * alike through onRequestFinished.
 */
package com.fenrelio.prism;

import com.openfeint.api.resource.Achievement;

final class AchievementUnlockCallback extends Achievement.UnlockCB {
	
	private Main activity;

	AchievementUnlockCallback(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onFailure(String exceptionMessage) {
		activity.onRequestFinished();
	}

	@Override
	public final void onSuccess(boolean newUnlock) {
		activity.onRequestFinished();
	}
}
