package com.fenrelio.prism;

enum Quality {

    HIGH(R.string.planet_puzzle_preference_rendering_quality_high_summary), MEDIUM(R.string.planet_puzzle_preference_rendering_quality_medium_summary), LOW(R.string.planet_puzzle_preference_rendering_quality_low_summary);
    ;

    private final int stringResId;

    Quality(int stringResId) {
        this.stringResId = stringResId;
    }

    /**
     * Maps a stored ordinal back to a constant, so reordering the constants changes what saved
     * values mean. Unknown values throw.
     */
    public static Quality fromOrdinal(int value) {
        final Quality roll;
        if (HIGH.ordinal() == value) {
            roll = HIGH;
        } else if (MEDIUM.ordinal() == value) {
            roll = MEDIUM;
        } else if (LOW.ordinal() == value) {
            roll = LOW;
        } else {
            throw new IllegalArgumentException("Value outside range " + value);
        }
        return roll;
    }

    public final int getStringResId() {
        return stringResId;
    }
}
