package com.fenrelio.prism.achievements;

/**
 * Achievement listener to subscribe to when an achievement is unlocked. This
 * will be called no matter whether or not OpenFeint is being used.
 */
public interface AchievementListener {
    /**
     * This is called directly from AchievementManager.advance when offline, and from
     * OnlineUnlockCallback when logged in.
     */
    public void onUnlocked(BaseAchievement a);
}
