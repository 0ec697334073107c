/*
 * Immutable record of one label as a LabelMaker draws it. The four crop values are packed into a
 * new array per glyph, in x, y, w, h order, so they can be handed to GL as one int array.
 */
package com.fenrelio.glu.spritetext;

import com.fenrelio.glu.GridMesh;

/**
 * One label of a LabelMaker atlas: its quad, its size in pixels, the distance from its top to the
 * baseline, and its crop rectangle (x, y, w, h) in the atlas for glDrawTexiOES.
 */
public final class Glyph {
    public final GridMesh mesh;
    public final int width;
    public final int height;
    public final int baseline;
    public final int[] crop;

    public Glyph(GridMesh mesh, int width, int height, int baseline, int cropX, int cropY, int cropW, int cropH) {
        this.mesh = mesh;
        this.width = width;
        this.height = height;
        this.baseline = baseline;
        this.crop = new int[] { cropX, cropY, cropW, cropH };
    }
}
