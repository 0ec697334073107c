/*
 * Holds GL int buffers for one mesh together with its update state. The constructor allocates a
 * 42-int primary buffer and a 28-int secondary buffer and rewinds both to position 0.
 */
package com.fenrelio.prism;

import java.nio.IntBuffer;

import com.fenrelio.glu.Color4Fixed;
import com.fenrelio.glu.GlUtil;
import com.fenrelio.prism.grid.Mover;

final class MeshBuffers {

	IntBuffer primaryBuffer;
	IntBuffer secondaryBuffer;

	int vertexCount;

	Color4Fixed mesh;
	Mover texture;

	boolean ready;
	long lastUpdate;

	public MeshBuffers() {
		primaryBuffer = GlUtil.allocIntBuffer(7 * 6);
		primaryBuffer.position(0);
		secondaryBuffer = GlUtil.allocIntBuffer(7 * 4);
		secondaryBuffer.position(0);
	}
}
