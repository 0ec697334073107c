package com.fenrelio.prism.achievements;

import com.openfeint.api.resource.Achievement;

/**
 * Just an instrumented callback so that we can remove the passed achievement id
 * from the set of unsynced achievements, and notify the listener on a new
 * unlock.
 */
final class OnlineUnlockCallback extends Achievement.UnlockCB {

    private AchievementManager manager;
    private String id;
    private BaseAchievement achievement;

    OnlineUnlockCallback(AchievementManager manager, String id,
            BaseAchievement achievement) {
        this.manager = manager;
        this.id = id;
        this.achievement = achievement;
    }

    @Override
    public final void onSuccess(boolean newUnlock) {
        // The id leaves the unsynced set only on success. onFailure is not overridden, so a failed
        // id stays there and the next saveProgress stores it for a later syncUnlocks.
        manager.unsyncedIds.remove(id);
        // The listener hears only of unlocks that OpenFeint reports as new. An achievement already
        // unlocked on the server stays silent.
        if (newUnlock == true) {
            manager.listener.onUnlocked(achievement);
        }
    }
}
