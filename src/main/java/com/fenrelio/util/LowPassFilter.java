/*
 * Keeps one smoothed value per index in state, created by the first apply with that call's length
 * and kept afterwards.
 */
package com.fenrelio.util;

/**
 * Smooths a vector of samples: each output moves from the previous output toward the input by the
 * cutoff factor (1 follows the input at once, 0 never moves). Inputs within the dead zone around
 * 0 count as 0.
 */
public final class LowPassFilter {
    private final float deadZone;
    private float cutoff;
    private float[] state;

    public LowPassFilter(float deadZone, float cutoff) {
        this.deadZone = deadZone;
        this.cutoff = cutoff;
    }

    public void setCutoff(float cutoff) {
        this.cutoff = cutoff;
    }

    /** in and out may be the same array. */
    public void apply(float[] in, float[] out) {
        if (state == null) {
            state = new float[in.length];
        }
        for (int i = 0; i < in.length; i++) {
            // Example: dead zone 0.1 turns an input of -0.05 into 0, pulling state toward 0.
            float value = Math.abs(in[i]) < deadZone ? 0.0f : in[i];
            // Example: cutoff 0.2, state 0 and input 10 give 2, then 3.6 on the next call.
            state[i] += cutoff * (value - state[i]);
            out[i] = state[i];
        }
    }
}
