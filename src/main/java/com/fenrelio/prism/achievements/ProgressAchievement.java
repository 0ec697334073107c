/*
 * Counts in-game events toward a fixed target and unlocks once the count reaches it, exposing
 * progress as a percentage.
 */
package com.fenrelio.prism.achievements;

/**
 * An achievement that is unlocked once a sequence of in game events have
 * occurred and are tracked.
 */
public final class ProgressAchievement extends BaseAchievement {

    private boolean dirty;
    private int progress, target;

    public ProgressAchievement(String id, String openFeintId, int points,
            int target) {
        super(id, openFeintId, points);
        this.target = target;
        this.progress = 0;
    }

    @Override
    public final void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public final boolean advance() {
        progress++;
        // Only advancing sets this; values restored through setProgress leave it false, so
        // saveProgress reports progression only after new events.
        dirty = true;
        return progress >= target;
    }

    @Override
    public final int getProgress() {
        return progress;
    }

    public final float getPercent() {
        // For example, progress 3 with target 4 gives 75.0.
        return 100f * progress / target;
    }

    public final boolean isDirty() {
        return dirty;
    }
}
