/*
 * Tests the fixed-point math and GL helper layer: quaternion composition and normalizing, packed
 * and interpolated colors, float to 16.16 conversion, buffer interleaving and upload, and the
 * projection and view matrices. GL calls go to a proxy that only records them. Expectations are
 * checked against the recorded names and arguments, and matrix results are compared with
 * android.opengl.Matrix.
 */
package com.fenrelio.glu;

import static org.junit.Assert.*;

import android.opengl.Matrix;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GluMathTest {

	/** A GL that records each call as its name followed by its arguments; glGen* hand out 7. */
	private static GL11 recordingGl(List<Object[]> calls) {
		// Float arrays are cloned as they are recorded, so later writes by the caller cannot
		// change what the test reads. glGen* calls get 7 written into their array argument, and
		// every call returns null.
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
				(proxy, method, args) -> {
					Object[] call = new Object[args.length + 1];
					call[0] = method.getName();
					for (int i = 0; i < args.length; i++) {
						call[i + 1] = args[i] instanceof float[] ? ((float[]) args[i]).clone() : args[i];
					}
					calls.add(call);
					if (method.getName().startsWith("glGen")) {
						((int[]) args[1])[0] = 7;
					}
					return null;
				});
	}

	@Test
	public void quaternionsComposeRotations() {
		Vector3Fixed axis = new Vector3Fixed();
		Quaternion i = new Quaternion(), j = new Quaternion();
		i.set(0, 1, 0);
		j.set(0, 0, 1);
		// i and j are half turns whose product is a half turn about z; the reverse order below
		// turns about -z, so the result of multiply depends on the order.
		assertEquals(Math.PI, Quaternion.multiply(i, j, new Quaternion()).toAxisAngle(axis), 1e-6);
		assertEquals(new Vector3Fixed(0, 0, 1), axis);
		// The output here is also the second operand, so multiply has to read both inputs before
		// writing.
		Quaternion.multiply(j, i, j);
		j.toAxisAngle(axis);
		assertEquals(new Vector3Fixed(0, 0, -1), axis);

		// Two quarter turns about x make a half turn; scaling and normalizing keep the rotation.
		Quaternion q = new Quaternion();
		q.set((float) Math.cos(Math.PI / 4), (float) Math.sin(Math.PI / 4), 0);
		Quaternion half = Quaternion.multiply(q, q, new Quaternion());
		// Scaling by 3 leaves a quaternion of length 3; normalize restores unit length and the
		// half turn survives.
		Quaternion.scale(3f, half, half);
		half.normalize();
		assertEquals(Math.PI, half.toAxisAngle(axis), 1e-3);
		assertEquals(new Vector3Fixed(1, 0, 0), axis);
		// (cos 45°, sin 45°) plus the identity is (1.707, 0.707), whose half-angle tangent 0.414
		// is tan 22.5°, so after normalizing it turns π/4.
		Quaternion.add(q, Quaternion.identity(), q);
		q.normalize();
		assertEquals(Math.PI / 4, q.toAxisAngle(axis), 1e-3);

		Quaternion zero = new Quaternion();
		// The zero quaternion reports angle 0. After normalize, multiplying it by half still gives
		// a half turn, so it then acts as no rotation.
		assertEquals(0f, zero.toAxisAngle(axis), 0f);
		zero.normalize();
		Quaternion.multiply(zero, half, zero);
		assertEquals(Math.PI, zero.toAxisAngle(axis), 1e-3);
	}

	@Test
	public void colorsPackAndBlend() {
		Color4Fixed c = new Color4Fixed(1f, 0.5f, 0f);
		assertEquals(0.5f, c.getG(), 0f);
		assertEquals(1f, c.getA(), 0f);
		ByteBuffer bytes = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
		bytes.putInt(0, c.getPackedNative());
		// Bytes come out in the order red, green, blue, alpha; 0.5 × 255 = 127.5 is truncated to
		// 127.
		assertArrayEquals(new byte[] { (byte) 255, 127, 0, (byte) 255 }, bytes.array());
		c.setAlpha(0.5f);
		bytes.putInt(0, c.getPackedNative());
		assertArrayEquals(new byte[] { (byte) 255, 127, 0, 127 }, bytes.array());

		// Halfway from opaque blue to c gives red 0.5, blue 0.5 and alpha (1 + 0.5) / 2 = 0.75; a
		// null output makes a new color.
		Color4Fixed mid = Color4Fixed.interpolate(new Color4Fixed(0f, 0f, 1f), c, 0.5f, null);
		assertEquals(0.5f, mid.getR(), 1e-4f);
		assertEquals(0.5f, mid.getB(), 1e-4f);
		assertEquals(0.75f, mid.getA(), 1e-4f);
		// A factor of 2 is clamped to 1, giving c's red, and the result is written into mid.
		assertEquals(1f, Color4Fixed.interpolate(mid, c, 2f, mid).getR(), 0f);

		IntBuffer out = IntBuffer.allocate(4);
		c.writeTo(out);
		assertArrayEquals(new int[] { 65536, 32768, 0, 32768 }, out.array());
	}

	@Test
	public void fixedPointLerpAndBuffers() {
		assertEquals(32768, GlUtil.floatToFixed(0.5f));
		// Conversion truncates: 0.99999 × 65536 = 65535.3 gives 65535.
		assertEquals(65535, GlUtil.floatToFixed(0.99999f));
		assertEquals(-65536, GlUtil.floatToFixed(-1f));
		assertEquals(0.5f, GlUtil.fixedToFloat(32768), 0f);
		assertEquals(2.5f, GlUtil.clampedLerp(2, 4, 0.25f), 0f);
		assertEquals(2f, GlUtil.clampedLerp(2, 4, -1f), 0f);
		assertEquals(4f, GlUtil.clampedLerp(2, 4, 3f), 0f);

		List<BufferElement> elements = new ArrayList<BufferElement>();
		elements.add(new Vector3Fixed(1, 2, 0.5f));
		elements.add(new Vertex2Fixed(-1, 0));
		IntBuffer ib = GlUtil.interleave(elements);
		// Three ints from the vector and two from the vertex leave the position at 5, and the
		// vertex's -1 lands at index 3.
		assertEquals(5, ib.position());
		assertEquals(6, ib.capacity());
		assertEquals(-65536, ib.get(3));
		assertThrows(IllegalArgumentException.class, () -> GlUtil.interleave(Collections.emptyList()));
		IntBuffer data = GlUtil.toIntBuffer(new int[] { 4, 5, 6 });
		assertEquals(0, data.position());
		assertEquals(6, data.get(2));
		assertEquals(0, GlUtil.toShortBuffer(new short[] { 1, 2 }).position());

		List<Object[]> calls = new ArrayList<Object[]>();
		data.position(3);
		// uploadBuffer rewinds the buffer from position 3 to 0 and sends 3 ints × 4 = 12 bytes to
		// buffer 7, the id the proxy wrote for glGen*, then unbinds it.
		assertEquals(7, GlUtil.uploadBuffer(recordingGl(calls), data));
		assertEquals(0, data.position());
		assertArrayEquals(new Object[] { "glBindBuffer", GL11.GL_ARRAY_BUFFER, 7 }, calls.get(1));
		assertArrayEquals(new Object[] { "glBufferData", GL11.GL_ARRAY_BUFFER, 12, data, GL11.GL_STATIC_DRAW },
				calls.get(2));
		assertArrayEquals(new Object[] { "glBindBuffer", GL11.GL_ARRAY_BUFFER, 0 }, calls.get(3));
	}

	@Test
	public void matricesMatchAndroidMatrix() {
		List<Object[]> calls = new ArrayList<Object[]>();
		GL11 gl = recordingGl(calls);
		// A field of view of 90° with near 1 gives top 1 × tan 45° = 1, and aspect 2 gives right
		// 2, so the frustum is -2, 2, -1, 1, 1, 10.
		GlMatrixUtil.setPerspective(gl, 90f, 2f, 1f, 10f);
		Object[] frustum = calls.get(0);
		assertEquals("glFrustumf", frustum[0]);
		assertEquals(-2f, (Float) frustum[1], 1e-6f);
		assertEquals(1f, (Float) frustum[4], 1e-6f);
		assertEquals(10f, (Float) frustum[6], 0f);

		GlMatrixUtil.lookAt(gl, 1f, 2f, 5f, 0.5f, -1f);
		float[] view = (float[]) calls.get(1)[1];
		assertEquals("glTranslatef", calls.get(2)[0]);
		// The recorded matrix holds only the rotation, and the eye translation is sent separately.
		// Translating it by the negated eye therefore reproduces setLookAtM looking from (1, 2, 5)
		// at (0.5, -1, 0) with y up.
		Matrix.translateM(view, 0, -1f, -2f, -5f);
		float[] expected = new float[16];
		Matrix.setLookAtM(expected, 0, 1f, 2f, 5f, 0.5f, -1f, 0f, 0f, 1f, 0f);
		assertArrayEquals(expected, view, 1e-5f);

		MatrixStack stack = new MatrixStack();
		float[] m = new float[16];
		stack.setFrustum(1.5f);
		stack.getMatrix(m);
		// setFrustum(1.5) matches a frustum of ±0.3 by ±0.2, an aspect of 1.5, from near 0.2 to
		// far 10.2.
		Matrix.frustumM(expected, 0, -0.3f, 0.3f, -0.2f, 0.2f, 0.2f, 10.2f);
		assertArrayEquals(expected, m, 1e-5f);
		stack.loadIdentity();
		stack.applyView();
		stack.getMatrix(m);
		Matrix.setLookAtM(expected, 0, 0f, 0.15f, 3f, 0f, 0.15f, 0f, 0f, 1f, 0f);
		assertArrayEquals(expected, m, 1e-5f);
	}
}
