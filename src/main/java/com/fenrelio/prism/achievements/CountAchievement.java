package com.fenrelio.prism.achievements;

/**
 * An achievement in which a simple counter is advanced until a threshold is
 * met.
 */
public final class CountAchievement extends BaseAchievement {

    /**
     * The count lives only in memory, because getProgress and setProgress are not overridden.
     * AchievementManager therefore never saves it, and it starts at 0 each run.
     */
    private int threshold;
    private int count;

    public CountAchievement(String id, String openFeintId, int points,
            int threshold) {
        super(id, openFeintId, points);
        this.threshold = threshold;
        this.count = 0;
    }

    @Override
    public final boolean advance() {
        count++;
        // A threshold of 0 or less unlocks on the first advance.
        if (count >= threshold) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void reset() {
        count = 0;
    }
}
