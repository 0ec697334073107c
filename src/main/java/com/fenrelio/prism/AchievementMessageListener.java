package com.fenrelio.prism;

import com.fenrelio.prism.achievements.AchievementListener;
import com.fenrelio.prism.achievements.BaseAchievement;

final class AchievementMessageListener implements AchievementListener {
	
	private Main activity;

	AchievementMessageListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onUnlocked(BaseAchievement achievement) {
		activity.unlockAchievement(achievement.getId());
	}
}
