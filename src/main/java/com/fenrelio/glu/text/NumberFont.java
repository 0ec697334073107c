/*
 * Draws whole integers from ten digit labels. The constructor adds one label per digit to the
 * LabelMaker and keeps the widest width; drawPadded lays each digit in a cell of that width and
 * centres it there, so a number does not shift sideways as its digits change. draw and width use
 * the same cell width.
 */
package com.fenrelio.glu.text;

import android.graphics.Paint;

import com.fenrelio.glu.spritetext.LabelMaker;

import javax.microedition.khronos.opengles.GL10;

/**
 * The digits 0 to 9 as labels of a LabelMaker, drawn as numbers in cells one digitWidth wide,
 * each digit centered in its cell.
 */
public final class NumberFont {
    private final LabelMaker labels;
    private final int[] digitIds = new int[10];
    private float digitWidth;

    public NumberFont(GL10 gl, LabelMaker labels, Paint paint) {
        this.labels = labels;
        for (int n = 0; n < 10; n++) {
            digitIds[n] = labels.addText(gl, Integer.toString(n), paint);
            // The widest digit sets the cell, so every digit fits in it; narrower digits are
            // centred in drawPadded.
            digitWidth = Math.max(digitWidth, labels.getWidth(digitIds[n]));
        }
    }

    public NumberFont(GL10 gl, LabelMaker labels, Paint paint, byte reserved) {
        // reserved is not read; this overload builds the same font as the three-argument
        // constructor.
        this(gl, labels, paint);
    }

    public int getTextId(int digit) {
        // digit must be 0 to 9, otherwise the array access throws.
        return digitIds[digit];
    }

    public float digitWidth() {
        return digitWidth;
    }

    /** Unscaled width of value as drawn by draw. */
    public float width(int value) {
        // Counts characters and ignores scale; e.g. 205 with digitWidth 12 gives 3 * 12 = 36.
        return Integer.toString(value).length() * digitWidth;
    }

    public void draw(GL10 gl, float x, float y, float scale, LabelMaker.Anchor anchor, int value) {
        // A minimum of one digit adds no padding, since every value has at least one character.
        drawPadded(gl, x, y, scale, anchor, value, 1);
    }

    /** Draws value with leading zeros up to digits digits, the whole number placed by anchor. */
    public void drawPadded(GL10 gl, float x, float y, float scale, LabelMaker.Anchor anchor, int value, int digits) {
        String text = Integer.toString(value);
        // Pads on the left; e.g. value 7 with digits 3 becomes "007". A value already longer than
        // digits is left as it is.
        while (text.length() < digits) {
            text = "0" + text;
        }
        float cell = digitWidth * scale;
        float left = x;
        LabelMaker.Anchor digitAnchor;
        // Each digit is drawn from its own left edge, so only the vertical part of anchor is kept
        // here; the horizontal part is applied to left below.
        switch (anchor) {
        case TOP_LEFT:
        case TOP_RIGHT:
            digitAnchor = LabelMaker.Anchor.TOP_LEFT;
            break;
        case BASELINE_LEFT:
        case BASELINE_RIGHT:
            digitAnchor = LabelMaker.Anchor.BASELINE_LEFT;
            break;
        case BOTTOM_LEFT:
            digitAnchor = LabelMaker.Anchor.BOTTOM_LEFT;
            break;
        default:
            digitAnchor = LabelMaker.Anchor.CENTER_LEFT;
            break;
        }
        // Right anchors start the whole number its full width left of x, CENTER half of it; e.g.
        // three digits with cell 10 start 30 or 15 units left of x.
        if (anchor == LabelMaker.Anchor.TOP_RIGHT || anchor == LabelMaker.Anchor.BASELINE_RIGHT || anchor == LabelMaker.Anchor.CENTER_RIGHT) {
            left -= text.length() * cell;
        } else if (anchor == LabelMaker.Anchor.CENTER) {
            left -= text.length() * cell / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int id = digitIds[text.charAt(i) - '0'];
            // Centres each digit in its cell: with cell 20 and a digit 14 wide after scaling, it
            // is drawn 3 units into its cell.
            labels.drawLabelScaled(gl, left + i * cell + (cell - labels.getWidth(id) * scale) / 2, y, scale, digitAnchor, id);
        }
    }
}
