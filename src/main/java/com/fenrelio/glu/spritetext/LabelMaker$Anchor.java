package com.fenrelio.glu.spritetext;

/**
 * The point of a label that LabelMaker.drawLabel places at the given x and y.
 */
public enum LabelMaker$Anchor {
    BOTTOM_LEFT, CENTER, TOP_LEFT, TOP_RIGHT, BASELINE_RIGHT, BASELINE_LEFT, CENTER_RIGHT, CENTER_LEFT
}
