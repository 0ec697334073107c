package com.fenrelio.prism.achievements;

import com.openfeint.api.resource.Achievement;

/**
 * Just an instrumented callback so that we can remove the passed achievement id
 * from the set of unsynced achievements, and also call back to the manager so
 * that it can proceed.
 */
final class SyncUnlockCallback extends Achievement.UnlockCB {

    private AchievementManager manager;
    private String id;

    SyncUnlockCallback(AchievementManager manager, String id) {
        this.manager = manager;
        this.id = id;
    }

    @Override
    public final void onSuccess(boolean newUnlock) {
        // A failed id is not removed, so the next saveProgress keeps it in
        // "__achieved_not_synced".
        manager.unsyncedIds.remove(id);
        System.out.println("UNLOCKED: " + id);
        // Both outcomes report completion, so the pending count still reaches zero when some
        // unlocks fail.
        manager.onSyncComplete();
    }

    @Override
    public final void onFailure(String error) {
        System.out.println("NOT UNLOCKED: " + id);
        manager.onSyncComplete();
    }
}
