package com.fenrelio.prism.achievements;

/**
 * Base achievement that provides the container class business so that an
 * achievement can be unlocked, it's progress can be reset and it's persistent
 * state can be accessed.
 */
public class BaseAchievement {

    /**
     * The id is the SharedPreferences key for progress and a token in whitespace-separated lists.
     * It must not contain whitespace or equal one of the "__achieved" keys.
     */
    private String id;
    private String openFeintId;
    private int points;

    /**
     * Instances of this class must be one-to-one with an achievement
     * unlockable from OpenFeint.
     * 
     * @param id
     *            The logical id for the achievement, used by the
     *            {@link AchievementManager} for persisting data
     * @param openFeintId
     *            The unique id of the achievement as provided by OpenFeint
     * @param points
     *            The number of points awarded for this achievement
     */
    public BaseAchievement(String id, String openFeintId, int points) {
        this.id = id;
        this.openFeintId = openFeintId;
        this.points = points;
    }

    /**
     * Sets the progress of this achievement to a discrete value. Self
     * progressing achievements should just leave this implementation empty.
     * 
     * @param progress
     *            An absolute value representing the achievement's progress.
     */
    public void setProgress(int progress) {
        // default is no-op.
    }

    /**
     * Advances the progress of an achievement, resulting in it's unlocking once
     * the unlock threshold or goal is met. The default implementation unlocks
     * immediately.
     * 
     * @return true if the achievement is unlocked now, otherwise false.
     */
    public boolean advance() {
        // With this default, an achievement unlocks on its first advance.
        return true;
    }

    /**
     * Resets the progress of an achievement, if the achievement impl uses
     * progress as unlock criteria. Self progressing achievements should leave
     * this impl empty.
     */
    public void reset() {
        // default is no-op
    }

    /**
     * Gets the logical id for this achievement.
     * 
     * @return the logical id for this achievement.
     */
    public final String getId() {
        return id;
    }

    /**
     * Gets the id for this achievement as known by OpenFeint.
     * 
     * @return the id for this achievement as known by OpenFeint.
     */
    public final String getOpenFeintId() {
        return openFeintId;
    }

    /**
     * Gets the number of points awarded for this achievement.
     * 
     * @return the number of points awarded for this achievement.
     */
    public final int getPoints() {
        return points;
    }

    /**
     * Gets the achievement's current progress. The default impl here simply
     * returns 0, self progressing achievements should just leave it at that.
     * 
     * @return the achievement's current progress; or 0 if not supported.
     */
    public int getProgress() {
        // A progress of 0 makes saveProgress store nothing and delete any value already stored
        // under the id.
        return 0;
    }
}
