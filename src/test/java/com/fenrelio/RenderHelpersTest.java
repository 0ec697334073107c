/*
 * Checks GL helpers against recording GL proxies: LabelMaker packing labels into its texture and
 * placing them by anchor, its quad path when the draw-texture call is absent, the winding of
 * SphereMesh triangles, and the mipmap chain built by GlUtil.loadTexture. Each proxy notes the
 * calls or buffers a test inspects and then forwards to StubGL. The draws and buffers lists belong
 * to each test instance and are read back after drawing.
 */
package com.fenrelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.prism.SphereMesh;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import glstub.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RenderHelpersTest {
    /** x, y, width, height of each glDrawTexiOES call. */
    private final List<int[]> draws = new ArrayList<>();
    /**
     * glDrawTexiOES takes x, y, z, width and height, so arguments 0, 1, 3 and 4 are kept and z is
     * skipped.
     */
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
        // The texture is 64 by 64 and each label 24 by 13, so two labels fit per row (a third
        // would reach 72) and four rows fit (a fifth would reach 65), eight labels in all.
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
        // The ninth label finds no free row and is rejected.
        assertThrows(IllegalArgumentException.class, () -> labels.addText(gl, "abcd", paint()));

        labels.uploadTexture(gl);
        labels.beginDraw(gl, 320, 480);
        // At scale 2 the label is 48 by 26; CENTER puts its middle on (100, 50), so the corner is
        // at 100 - 24 = 76 and 50 - 13 = 37.
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker.Anchor.CENTER, first);
        // TOP_RIGHT hangs the label below and left of the point, with y growing upward: 100 - 48 =
        // 52 and 50 - 26 = 24.
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker.Anchor.TOP_RIGHT, first);
        // BASELINE_LEFT sets the baseline on the point, so the bottom edge lies the scaled descent
        // of 6 lower, at 44.
        labels.drawLabelScaled(gl, 100, 50, 2, LabelMaker.Anchor.BASELINE_LEFT, first);
        labels.endDraw(gl);
        assertArrayEquals(new int[] { 76, 37, 48, 26 }, draws.get(0));
        assertArrayEquals(new int[] { 52, 24, 48, 26 }, draws.get(1));
        assertArrayEquals(new int[] { 100, 44, 48, 26 }, draws.get(2));
    }

    /** The buffers that glBufferData, glVertexPointer and glDrawElements calls handed on, in order. */
    private final List<Buffer> buffers = new ArrayList<>();

    /**
     * Keeps each Buffer argument of the three calls whose data a test reads back; a call without
     * arguments arrives with null args.
     */
    private void keepBuffers(Method method, Object[] args) {
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof Buffer && (method.getName().equals("glBufferData")
                    || method.getName().equals("glVertexPointer") || method.getName().equals("glDrawElements"))) {
                buffers.add((Buffer) arg);
            }
        }
    }

    @Test
    public void withoutTheDrawTextureExtensionLabelsDrawUprightFrontFacingQuads() {
        List<String> calls = new ArrayList<>();
        StubGL stub = new StubGL();
        // This proxy implements GL11 alone, which sends LabelMaker down its quad path, as the
        // glScalef and glDrawElements checks confirm.
        GL10 legacy = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    keepBuffers(method, args);
                    return stub.invoke(proxy, method, args);
                });
        LabelMaker labels = new LabelMaker(true, 64, 64);
        labels.initTexture(legacy);
        labels.beginBuild(legacy);
        int label = labels.addText(legacy, "abcd", paint());
        labels.uploadTexture(legacy);
        labels.beginDraw(legacy, 320, 480);
        labels.drawLabelScaled(legacy, 100, 50, 2, LabelMaker.Anchor.CENTER, label);
        labels.endDraw(legacy);
        assertTrue(calls.contains("glScalef"));
        assertTrue(calls.contains("glDrawElements"));

        // uploaded: positions, texture coordinates, indices
        FloatBuffer positions = (FloatBuffer) buffers.get(0);
        FloatBuffer texCoords = (FloatBuffer) buffers.get(1);
        CharBuffer indices = (CharBuffer) buffers.get(2);
        // Positions hold three floats per vertex, so an index times 3 finds x and one more finds
        // y. The 2D cross product of two edges is positive exactly when the triangle turns
        // counter-clockwise, which GL treats as the front face by default.
        for (int t = 0; t < indices.capacity(); t += 3) {
            int a = indices.get(t) * 3, b = indices.get(t + 1) * 3, c = indices.get(t + 2) * 3;
            float area = (positions.get(b) - positions.get(a)) * (positions.get(c + 1) - positions.get(a + 1))
                    - (positions.get(b + 1) - positions.get(a + 1)) * (positions.get(c) - positions.get(a));
            assertTrue("triangle " + t / 3 + " is counter-clockwise", area > 0);
        }
        // the label's top row in the texture (v 0) is drawn at the top of the quad
        assertEquals(0f, texCoords.get(1), 0f);
        assertEquals(labels.getHeight(label), positions.get(1), 0f);
    }

    @Test
    public void sphereTrianglesAllFaceOutward() {
        // Records the buffers SphereMesh hands over: its fixed-point vertex data first, then its
        // short indices.
        GL10 recording = StubGL.create(new StubGL() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                keepBuffers(method, args);
                return super.invoke(proxy, method, args);
            }
        });
        new SphereMesh(8).draw(recording, -1, -1, false);
        IntBuffer vertices = (IntBuffer) buffers.get(0);
        ShortBuffer indices = (ShortBuffer) buffers.get(1);
        for (int t = 0; t < indices.capacity(); t += 3) {
            float[][] v = new float[3][3];
            for (int k = 0; k < 3; k++) {
                for (int axis = 0; axis < 3; axis++) {
                    v[k][axis] = GlUtil.fixedToFloat(vertices.get(indices.get(t + k) * 3 + axis));
                }
            }
            float[] u = { v[1][0] - v[0][0], v[1][1] - v[0][1], v[1][2] - v[0][2] };
            float[] w = { v[2][0] - v[0][0], v[2][1] - v[0][1], v[2][2] - v[0][2] };
            // The normal u × w dotted with the sum of the three vertices, three times their
            // centroid, is positive when the face points away from the origin.
            float outward = (u[1] * w[2] - u[2] * w[1]) * (v[0][0] + v[1][0] + v[2][0])
                    + (u[2] * w[0] - u[0] * w[2]) * (v[0][1] + v[1][1] + v[2][1])
                    + (u[0] * w[1] - u[1] * w[0]) * (v[0][2] + v[1][2] + v[2][2]);
            assertTrue("triangle " + t / 3 + " faces outward", outward > 0);
        }
    }

    /** Keeps the size of each mipmap level that GLUtils is handed. */
    @Implements(GLUtils.class)
    public static class ShadowLevelGLUtils {
        /**
         * Static because the shadow's methods are static; the test clears it first so earlier runs
         * leave nothing behind.
         */
        static final List<String> levels = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            levels.add(level + ":" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Test
    @Config(shadows = ShadowLevelGLUtils.class)
    public void textureMipmapsGoDownToOnePixel() {
        ShadowLevelGLUtils.levels.clear();
        GlUtil.loadTexture(gl, Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888));
        // Each level halves both sides and stops at 1: 8x2, then 4x1, 2x1 and 1x1, ending once
        // both sides reach one pixel.
        assertEquals(List.of("0:8x2", "1:4x1", "2:2x1", "3:1x1"), ShadowLevelGLUtils.levels);
    }
}
