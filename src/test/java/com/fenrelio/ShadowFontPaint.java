/*
 * Replaces Paint's ascent, descent and width measurement with fixed proportions of the text size.
 * At size 10, text rises 9.3 above the baseline, drops 2.4 below it and takes 6 per character.
 */
package com.fenrelio;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy Paint measures text as one pixel per character with no ascent or descent,
 * so every label would be flat. This gives text sizes in proportion to the text size instead.
 */
@Implements(Paint.class)
public class ShadowFontPaint extends ShadowPaint {
    @Implementation
    protected float ascent() {
        // This value is negative, as Paint reports the ascent above the baseline.
        return -0.93f * getTextSize();
    }

    @Implementation
    protected float descent() {
        return 0.24f * getTextSize();
    }

    @Implementation
    protected float measureText(String text) {
        return 0.6f * getTextSize() * text.length();
    }
}
