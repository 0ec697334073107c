/*
 * Keeps an int array and a GL buffer of the same size in step: callers write into data, then call
 * update so the buffer holds a copy of it.
 */
package com.fenrelio.engine;

import java.nio.IntBuffer;

import com.fenrelio.glu.GlUtil;

/**
 * An int array to fill and the direct buffer GL reads; update copies the array into the buffer.
 */
public final class IntArrayBuffer {
	public final int[] data;
	public final IntBuffer buffer;

	public IntArrayBuffer(int size) {
		data = new int[size];
		buffer = GlUtil.allocIntBuffer(size);
	}

	public void update() {
		buffer.position(0);
		buffer.put(data);
		// Rewinds after the put so GL reads from the first element; without it the position would
		// sit at the end of the copied data.
		buffer.position(0);
	}
}
