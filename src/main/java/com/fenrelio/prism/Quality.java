/*
 * Rendering quality choices, each carrying the string resource used as its preference summary;
 * fromOrdinal turns a stored ordinal back into a constant.
 */
package com.fenrelio.prism;

enum Quality {

    HIGH(R.string.planet_puzzle_preference_rendering_quality_high_summary), MEDIUM(R.string.planet_puzzle_preference_rendering_quality_medium_summary), LOW(R.string.planet_puzzle_preference_rendering_quality_low_summary);
    ;

    private final int stringResId;

    Quality(int stringResId) {
        this.stringResId = stringResId;
    }

    public static Quality fromOrdinal(int value) {
        final Quality quality;
        if (HIGH.ordinal() == value) {
            quality = HIGH;
        } else if (MEDIUM.ordinal() == value) {
            quality = MEDIUM;
        } else if (LOW.ordinal() == value) {
            quality = LOW;
        } else {
            // Only 0 for HIGH, 1 for MEDIUM and 2 for LOW map to a constant; any other number,
            // such as 3, throws.
            throw new IllegalArgumentException("Value outside range " + value);
        }
        return quality;
    }

    public final int getStringResId() {
        return stringResId;
    }
}
