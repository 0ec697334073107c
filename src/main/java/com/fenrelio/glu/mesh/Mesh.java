/*
 * Collects 2D positions and texture coordinates and turns them into fixed-point arrays for GL.
 * Vertices go in through addVertex, upload must run once on the GL thread before any bind, and
 * bind then points GL at buffer objects when upload made them, or else at the client-side buffers.
 * The two lists always grow together, so each position keeps its texture coordinate.
 */
package com.fenrelio.glu.mesh;

import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.Vertex2Fixed;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * 2D vertices with texture coordinates in fixed point. upload builds the arrays, in buffer
 * objects when asked for and the context has them; bind points GL's vertex and texture
 * coordinate arrays at them.
 */
public final class Mesh {
    private final boolean useBuffers;
    private final ArrayList<Vertex2Fixed> positions = new ArrayList<>();
    private final ArrayList<Vertex2Fixed> texCoords = new ArrayList<>();
    private IntBuffer positionBuffer;
    private IntBuffer texCoordBuffer;
    private int positionBufferId;
    private int texCoordBufferId;

    public Mesh(boolean useBuffers) {
        this.useBuffers = useBuffers;
    }

    /**
     * Appends one position and its matching texture coordinate in the same call, so both lists
     * keep the same length.
     */
    public static void addVertex(Mesh mesh, float x, float y, float u, float v) {
        mesh.positions.add(new Vertex2Fixed(x, y));
        mesh.texCoords.add(new Vertex2Fixed(u, v));
    }

    public void upload(GL10 gl) {
        positionBuffer = GlUtil.interleave(positions);
        positionBuffer.position(0);
        texCoordBuffer = GlUtil.interleave(texCoords);
        texCoordBuffer.position(0);
        // Buffer objects need GL11; on a plain GL10 context both ids stay 0 and bind falls back to
        // the client arrays.
        if (useBuffers && gl instanceof GL11) {
            positionBufferId = GlUtil.uploadBuffer((GL11) gl, positionBuffer);
            texCoordBufferId = GlUtil.uploadBuffer((GL11) gl, texCoordBuffer);
        }
    }

    public void bind(GL10 gl) {
        // An id of 0 means upload made no buffer object, which is also GL's value for no buffer.
        if (positionBufferId != 0) {
            GL11 gl11 = (GL11) gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, positionBufferId);
            // With a buffer bound, the last argument is an offset into it, here 0; stride 0 means
            // tightly packed pairs.
            gl11.glVertexPointer(2, GL10.GL_FIXED, 0, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
            gl11.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
            // Unbinds the array buffer so that later pointer calls made with client-side buffers
            // are not read as offsets into it.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        } else {
            gl.glVertexPointer(2, GL10.GL_FIXED, 0, positionBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
        }
    }
}
