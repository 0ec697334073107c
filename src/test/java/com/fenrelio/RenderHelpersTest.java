package com.fenrelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Paint;

import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.spritetext.LabelMaker$Anchor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import glstub.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderHelpersTest {
    /** x, y, width, height of each glDrawTexiOES call. */
    private final List<int[]> draws = new ArrayList<>();
    private final GL10 gl = StubGL.create(new StubGL() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("glDrawTexiOES")) {
                draws.add(new int[] { (Integer) args[0], (Integer) args[1], (Integer) args[3], (Integer) args[4] });
            }
            return super.invoke(proxy, method, args);
        }
    });

    private static Paint paint() {
        Paint paint = new Paint();
        paint.setTextSize(10); // labels 13 high (ascent 10, descent 3), 6 wide per character
        return paint;
    }

    @Test
    public void labelsFillRowsAndDrawAtTheirAnchor() {
        LabelMaker labels = new LabelMaker(true, 64, 64);
        labels.initTexture(gl);
        labels.beginBuild(gl);
        int first = labels.addText(gl, "abcd", paint());
        labels.addText(gl, "abcd", paint());
        int wrapped = labels.addText(gl, "abcd", paint());
        int[] texCoords = new int[8];
        labels.getTexCoords(wrapped, texCoords, 0);
        // the third label no longer fits beside the first two and starts the next row, 13 down
        assertArrayEquals(new int[] { 0, 13 * 1024, 24 * 1024, 13 * 1024, 0, 26 * 1024, 24 * 1024, 26 * 1024 }, texCoords);
        for (int i = 3; i < 8; i++) {
            labels.addText(gl, "abcd", paint());
        }
        assertThrows(IllegalArgumentException.class, () -> labels.addText(gl, "abcd", paint()));

        labels.uploadTexture(gl);
        labels.beginDraw(gl, 320, 480);
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker$Anchor.CENTER, first);
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker$Anchor.TOP_RIGHT, first);
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker$Anchor.BASELINE_LEFT, first);
        labels.endDraw(gl);
        assertArrayEquals(new int[] { 76, 37, 48, 26 }, draws.get(0));
        assertArrayEquals(new int[] { 52, 24, 48, 26 }, draws.get(1));
        assertArrayEquals(new int[] { 100, 44, 48, 26 }, draws.get(2));
    }

}
